/*
 * Builds request factories over a shared NetHttpTransport. Every request they create gets fresh
 * headers with a fixed user agent and client version. The JSON variant also attaches a JSON object
 * parser so that parseAs can decode bodies.
 */
package eu.quatavan.api;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;

public class Http {
    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    public static final String USER_AGENT = "Otodojazd-App/2.0";
    public static final String VERSION = "2.0";

    public static HttpRequestFactory createRequestFactory(
            final HttpTransport transport) {
        return transport.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                prepare(request);
            }
        });
    }

    public static HttpRequestFactory createJsonRequestFactory(
            final HttpTransport transport) {
        return transport.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                prepare(request);
                // A new Gson-backed factory and parser are built for each request this factory
                // initializes.
                final GsonFactory gson = new GsonFactory();
                final JsonObjectParser parser = new JsonObjectParser(gson);
                request.setParser(parser);
            }
        });
    }

    public static HttpRequestFactory createJsonRequestFactory() {
        return createJsonRequestFactory(HTTP_TRANSPORT);
    }

    public static void prepare(HttpRequest request) {
        // A new header set replaces whatever headers the request already had, so only the user
        // agent and Client-Version remain.
        final HttpHeaders headers = new HttpHeaders();
        headers.setUserAgent(USER_AGENT);
        headers.put("Client-Version", VERSION);
        request.setHeaders(headers);
    }
}
