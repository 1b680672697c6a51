/*
 * XML API client that passes "1.0" and one shared namespace dictionary to BaseXmlApiClient. The
 * dictionary maps the empty prefix to an empty namespace. The no-argument constructor delegates
 * with a request factory from a new NetHttpTransport.
 */
package eu.quatavan.api;

import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.xml.XmlNamespaceDictionary;

public class OtoXmlApiClient extends BaseXmlApiClient {

    static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary().set("", "");

    public OtoXmlApiClient() {
        this(new NetHttpTransport().createRequestFactory());
    }

    public OtoXmlApiClient(HttpRequestFactory requestFactory) {
        super("1.0", requestFactory, DICTIONARY);
    }
}
