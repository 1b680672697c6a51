/*
 * XML client on BaseXmlApiClient whose namespace dictionary maps the default prefix to an empty
 * namespace. The no-argument constructor builds its own NetHttpTransport request factory.
 */
package eu.quatavan.sdk.api.provider;

import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.xml.XmlNamespaceDictionary;

public class OtoXmlApiClient extends BaseXmlApiClient
{

	/** Xml namespace dictionary mapping the default prefix to an empty namespace. */
	static final XmlNamespaceDictionary	DICTIONARY	= new XmlNamespaceDictionary().set("", "");

	public OtoXmlApiClient()
	{
		this(new NetHttpTransport().createRequestFactory());
	}

	public OtoXmlApiClient(HttpRequestFactory requestFactory)
	{
		super("1.0", requestFactory, DICTIONARY);
	}

}
