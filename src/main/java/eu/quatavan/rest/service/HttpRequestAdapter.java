package eu.quatavan.rest.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.http.HttpRequest;

import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.mime.TypedOutput;

/**
 * Lets signpost read and sign a Retrofit request. Retrofit's Request cannot be changed, so the
 * URL and headers set while signing are kept here, and unwrap() builds the signed Request.
 */
public class HttpRequestAdapter implements HttpRequest {

    private final String mMethod;
    private String mUrl;
    private final List<Header> mHeaders;
    private final TypedOutput mBody;

    public HttpRequestAdapter(Request request) {
        mMethod = request.getMethod();
        mUrl = request.getUrl();
        mHeaders = new ArrayList<>(request.getHeaders());
        mBody = request.getBody();
    }

    @Override
    public String getMethod() {
        return mMethod;
    }

    @Override
    public String getRequestUrl() {
        return mUrl;
    }

    @Override
    public void setRequestUrl(String url) {
        mUrl = url;
    }

    /**
     * Replaces every header of that name, so the Authorization header is set once.
     */
    @Override
    public void setHeader(String name, String value) {
        for (int i = mHeaders.size() - 1; i >= 0; i--) {
            if (name.equalsIgnoreCase(mHeaders.get(i).getName())) {
                mHeaders.remove(i);
            }
        }
        mHeaders.add(new Header(name, value));
    }

    @Override
    public String getHeader(String name) {
        for (Header header : mHeaders) {
            if (name.equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getAllHeaders() {
        Map<String, String> headers = new HashMap<>();
        for (Header header : mHeaders) {
            headers.put(header.getName(), header.getValue());
        }
        return headers;
    }

    /**
     * The body as written by Retrofit, or null for a request without one. Signpost reads it to
     * sign form parameters.
     */
    @Override
    public InputStream getMessagePayload() throws IOException {
        if (mBody == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mBody.writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public String getContentType() {
        return mBody == null ? null : mBody.mimeType();
    }

    @Override
    public Object unwrap() {
        return new Request(mMethod, mUrl, mHeaders, mBody);
    }
}
