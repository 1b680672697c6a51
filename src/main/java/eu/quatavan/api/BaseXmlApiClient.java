/*
 * XML client that keeps the namespace dictionary given at construction. On each GET it installs an
 * XmlObjectParser built from that dictionary, so the inherited parseResponse decodes XML bodies
 * into response types.
 */
package eu.quatavan.api;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.XmlObjectParser;

public abstract class BaseXmlApiClient extends BaseParserApiClient {
	private final XmlNamespaceDictionary namespaceDictionary; 
	
	protected BaseXmlApiClient(String apiVersion, HttpRequestFactory requestFactory, XmlNamespaceDictionary namespaceDictionary) {
		super(apiVersion, requestFactory);
		this.namespaceDictionary = namespaceDictionary;
	}
	
	public XmlNamespaceDictionary getNamespaceDictionary() {
		return namespaceDictionary;
	}
	
	@Override
	protected void prepareGet(HttpRequest request) {
		super.prepareGet(request);
		// Set after the parent's preparation, so this parser is the one the request ends up with.
		request.setParser(new XmlObjectParser(namespaceDictionary));
	}
	
	@Override
	protected void prepareUrl(GenericUrl url, Class<?> parseAsType) {
		super.prepareUrl(url, parseAsType);
	}

}
