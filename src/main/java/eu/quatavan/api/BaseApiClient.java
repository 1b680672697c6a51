package eu.quatavan.api;

import com.google.api.client.http.AbstractHttpContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;

import eu.quatavan.rest.service.ServiceFactory;

import java.io.IOException;
import java.util.Locale;

/**
 * Sends the older API's requests: the client version, the language and the app's session cookie
 * (the one the current client sends, so both speak for the same logged-in user).
 */
public abstract class BaseApiClient {

    private static final int CONNECTION_TIMEOUT = 30000;

    private final String mApiVersion;
    private final HttpRequestFactory mRequestFactory;

    protected BaseApiClient(String apiVersion, HttpRequestFactory requestFactory) {
        mApiVersion = apiVersion;
        mRequestFactory = requestFactory;
    }

    /**
     * Hook for subclasses to adjust the URL before the request is built.
     */
    protected void prepareUrl(GenericUrl url, Class<?> parseAsType) {
    }

    /**
     * Sets the headers of every request; subclasses may add a parser.
     */
    protected void prepareGet(HttpRequest request) {
        request.setConnectTimeout(CONNECTION_TIMEOUT);
        request.getHeaders().set("Client-Version", mApiVersion);
        request.getHeaders().set("Accept-Language", Locale.getDefault().toString());
        request.getHeaders().setCookie("PHPSESSID=" + ServiceFactory.getSessionId());
    }

    public HttpResponse executeGet(GenericUrl url) throws IOException {
        prepareUrl(url, null);
        HttpRequest request = mRequestFactory.buildGetRequest(url);
        prepareGet(request);
        return request.execute();
    }

    public HttpResponse executePost(GenericUrl url, AbstractHttpContent content) throws IOException {
        prepareUrl(url, null);
        HttpRequest request = mRequestFactory.buildPostRequest(url, content);
        prepareGet(request);
        return request.execute();
    }
}
