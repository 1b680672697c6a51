package eu.quatavan.sdk.api.provider;

import com.google.api.client.http.AbstractHttpContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;

import eu.quatavan.sdk.api.response.BaseApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adds overloads that parse the response body into a BaseApiResponse subtype and disconnect
 * afterwards.
 */
public abstract class BaseParserApiClient extends BaseApiClient {

    public BaseParserApiClient(String apiVersion, HttpRequestFactory requestFactory) {
        super(apiVersion, requestFactory);
    }

    /**
     * Executes a GET request for the given {@code url} and returns the response parsed as
     * {@code result}.
     */
    public final <T extends BaseApiResponse> T executeGet(GenericUrl url, Class<T> result) throws IOException {
        HttpResponse httpResponse = super.executeGet(url);
        return parseResponse(httpResponse, result);
    }

    /**
     * Executes a POST request for the given {@code url} using the given {@code data} and
     * returns the response parsed as {@code result}.
     */
    public final <T extends BaseApiResponse> T executePost(GenericUrl url, AbstractHttpContent data,
                                                          Class<T> result)
            throws IOException {
        HttpResponse httpResponse = super.executePost(url, data);
        return parseResponse(httpResponse, result);
    }

    /**
     * Executes a PATCH request for the given {@code url} using the given {@code patchContent} and
     * {@code etag} and returns the response parsed as {@code result}.
     */
    public final <T extends BaseApiResponse> T executePatchRelativeToOriginal(
            GenericUrl url, AbstractHttpContent patchContent, String etag, Class<T> result)
            throws IOException {
        return parseResponse(super.executePatchRelativeToOriginal(url, patchContent, etag), result);
    }

    /**
     * Parses the response stream as the given data type and disconnects the response.
     *
     * @param response HTTP response
     * @param type class into which the content should be parsed
     * @return parsed data
     */
    private final <T extends BaseApiResponse> T parseResponse(HttpResponse response, Class<T> type) throws IOException {
        // response.parseAs uses the parser set on the request, so a subclass must install one in
        // prepare, as BaseXmlApiClient does. If parsing throws, disconnect still runs.
        try {
            return response.parseAs(type);
        } finally {
            response.disconnect();
        }
    }

    /**
     * Hides BaseApiClient.streamToString with the same behaviour: default charset, and the stream
     * is left open.
     */
    public static String streamToString(InputStream is)
            throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // read till the end of the stream, writing into the output stream
        byte[] b = new byte[1024];
        int a;
        while ((a = is.read(b)) != -1)
            bo.write(b, 0, a);
        String content = new String(bo.toByteArray());
        bo.flush();
        bo.close();
        return content;
    }

}
