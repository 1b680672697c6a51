/*
 * Adds XML parsing to the parser-based client. Each request prepared through prepare gets a new
 * XmlObjectParser built from the namespace dictionary given at construction, and
 * BaseParserApiClient's parseResponse relies on that parser when it calls response.parseAs.
 */
package eu.quatavan.sdk.api.provider;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.XmlObjectParser;

public abstract class BaseXmlApiClient extends BaseParserApiClient {

    private final XmlNamespaceDictionary namespaceDictionary;

    protected BaseXmlApiClient(String apiVersion, HttpRequestFactory requestFactory,
                               XmlNamespaceDictionary dictionary) {
        super(apiVersion, requestFactory);
        this.namespaceDictionary = dictionary;
    }

    public XmlNamespaceDictionary getNamespaceDictionary() {
        return namespaceDictionary;
    }

    @Override
    protected void prepare(HttpRequest request) {
        super.prepare(request);
        // A new parser is made for each request, and it is installed after the base headers are
        // set.
        request.setParser(new XmlObjectParser(namespaceDictionary));
    }

    @Override
    protected void prepareUrl(GenericUrl url, Class<?> result) {
        // This only defers to the base hook, which does nothing.
        super.prepareUrl(url, result);
    }
}
