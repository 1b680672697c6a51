package eu.quatavan.sdk.api.provider;

import android.os.Build;
import android.text.format.Time;

import com.google.api.client.http.AbstractHttpContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.XmlObjectParser;

import eu.quatavan.sdk.api.response.BaseApiResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This class provides helper methods that can be reused by other API clients: request preparation,
 * session cookie handling and tracking of the "Response-Status" header.
 */
public abstract class BaseApiClient {

    private final String apiVersion;
    private HttpRequestFactory requestFactory;
    private String applicationName;
    private boolean prettyPrint;

    private final String RESPONSE_STATUS = "Response-Status";

    /**
     * Static, so every client in the process sends the same session cookie. It is assigned only in
     * sessionStart().
     */
    private static String cookie;
    /**
     * Holds the last Response-Status value seen by execute or executePost. It stays null until a
     * response carries that header, and it keeps its old value when a later response lacks the
     * header.
     */
    private String status;

    /**
     * Connect timeout in milliseconds (30 seconds). Only the connect timeout is set here.
     */
    private final int CONNECTION_TIMEOUT = 30000;

    protected BaseApiClient(String apiVersion, HttpRequestFactory requestFactory) {
        this.apiVersion = apiVersion;
        this.requestFactory = requestFactory;

        // Only the first client created starts a session. Later clients reuse the shared cookie.
        if (cookie == null) {
            BaseApiClient.sessionStart();
        }
    }

    /*Session start*/
    public static void sessionStart() {
        // Replaces the shared cookie with "PHPSESSID=" plus 32 hex characters and ";". prepare
        // reads the static field on each request, so existing clients switch to the new session
        // too.
        Time now = new Time();
        now.setToNow();
        // random part keeps the session id from being guessable from the time alone
        cookie = "PHPSESSID=" + md5(now.toString() + new SecureRandom().nextLong()) + ";";
    }

    protected final HttpRequestFactory getRequestFactory() {
        return requestFactory;
    }


    /**
     * Returns the application name that is used to identify your application to the API
     * backend, or {@code null} if not specified.
     */
    public final String getApplicationName() {
        return applicationName;
    }

    /**
     * Sets the application name that is used to identify your application to the API backend.
     */
    public final void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Returns the pretty print flag. The default value is {@code false}.
     */
    public final boolean getPrettyPrint() {
        return prettyPrint;
    }

    public final String getStatus() {
        return status;
    }

    public final boolean hasErrors() {
        // A client that has not yet received a Response-Status header reports errors. Only the
        // exact, case-sensitive value "success" clears them.
        return status == null || !status.equals("success");
    }

    /**
     * Sets the pretty print flag.
     */
    public final void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    protected final HttpTransport getTransport() {
        return getRequestFactory().getTransport();
    }

    /**
     * Hook for subclasses to adjust the request URL before the request is built. Does nothing by
     * default.
     *
     * @param url the input URL of the original request as constructed by the calling method.
     * @param result parsed class or null.
     */
    protected void prepareUrl(GenericUrl url, Class<?> result) {
    }

    /**
     * Sets the headers every GET, DELETE and PATCH needs. It runs inside execute, so an override
     * that skips super loses the cookie, Client-Version and timeout. applicationName is null
     * unless setApplicationName was called.
     */
    protected void prepare(HttpRequest request) {
        request.getHeaders().setUserAgent(applicationName);
        request.getHeaders().setContentEncoding(null);
        request.setConnectTimeout(CONNECTION_TIMEOUT);

        // On API 14 and above, connection reuse is turned off per request. The http.keepAlive
        // system property also turns it off process-wide for HttpURLConnection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                request.getHeaders().set("Connection", "close");
                System.setProperty("http.keepAlive", "false");
            } catch (Exception e) {
                // Not an error
            }
        }
        request.getHeaders().put("Client-Version", apiVersion);
        request.getHeaders().setCookie(cookie);
        // Locale.toString gives underscore forms such as "en_US".
        request.getHeaders().put("Accept-Language", Locale.getDefault().toString());
    }

    /**
     * Same as prepare, plus a form-urlencoded Content-Type. Only executePost(HttpRequest) uses it;
     * executePost(GenericUrl, ...) goes through prepare.
     */
    protected void preparePost(HttpRequest request) {
        request.getHeaders().setUserAgent(applicationName);
        request.getHeaders().setContentEncoding(null);
        request.setConnectTimeout(CONNECTION_TIMEOUT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                request.getHeaders().set("Connection", "close");
                System.setProperty("http.keepAlive", "false");
            } catch (Exception e) {
                // Not an error
            }
        }
        request.getHeaders().put("Client-Version", apiVersion);
        request.getHeaders().put("Content-Type", "application/x-www-form-urlencoded");
        request.getHeaders().put("Accept-Language", Locale.getDefault().toString());
        request.getHeaders().setCookie(cookie);
    }

    /**
     * Prepares and executes the specified request and stores the value of the "Response-Status"
     * header, if present, as the status.
     */
    protected final HttpResponse execute(HttpRequest request) throws IOException {
        prepare(request);
        HttpResponse resp = request.execute();
        // The header key is looked up in lower case, as "response-status".
        if (resp.getHeaders().containsKey(RESPONSE_STATUS.toLowerCase(Locale.getDefault()))) {
            // When the header repeats, only its first value is kept. The cast expects the header
            // map to hold the values as an ArrayList.
            this.status = (String) ((ArrayList)resp.getHeaders().get(RESPONSE_STATUS.toLowerCase(Locale.getDefault())))
                    .get(0);
        }
        return resp;
    }

    protected final HttpResponse executePost(HttpRequest request) throws IOException {
        preparePost(request);
        HttpResponse resp =  request.execute();
        if (resp.getHeaders().containsKey(RESPONSE_STATUS.toLowerCase(Locale.getDefault()))) {
            this.status = (String) ((ArrayList)resp.getHeaders().get(RESPONSE_STATUS.toLowerCase(Locale.getDefault())))
                    .get(0);
        }
        return resp;
    }

    /**
     * Executes a GET request for the given {@code url} and returns the HttpResponse.
     */
    public final HttpResponse executeGet(GenericUrl url) throws IOException {
        // prepareUrl gets null as the result class for every request built in this class.
        prepareUrl(url, null);
        HttpRequest request = getRequestFactory().buildGetRequest(url);
        return execute(request);
    }


    /**
     * Executes a DELETE request for the given {@code url}.
     *
     * @param url URL
     * @param etag ETag or {@code null} to ignore
     */
    public final void executeDelete(GenericUrl url, String etag) throws IOException {
        prepareUrl(url, null);
        HttpRequest request = getRequestFactory().buildDeleteRequest(url);
        setIfMatch(request, etag);
        // The body is discarded. Only the status header is recorded.
        execute(request).ignore();
    }

    /**
     * Executes a POST request for the given {@code url} using the given {@code data} and
     * returns the HttpResponse.
     */
    public final HttpResponse executePost(GenericUrl url, AbstractHttpContent data) throws IOException {

        prepareUrl(url, null);
        HttpRequest request = getRequestFactory().buildPostRequest(url, data);

        // Goes through execute, so prepare's headers apply and no form Content-Type is forced.
        return execute(request);

    }

    /**
     * Executes a PATCH request for the given {@code url} using the given {@code patchContent}. A
     * non-weak {@code etag} is sent as the If-Match header. The result is returned in HttpResponse.
     */

    protected final HttpResponse executePatchRelativeToOriginal(
            GenericUrl url, AbstractHttpContent patchContent, String etag) throws IOException {

        prepareUrl(url, null);
        HttpRequest request = getRequestFactory().buildPatchRequest(url, patchContent);
        setIfMatch(request, etag);
        return execute(request);
    }

    /**
     * A null or weak ("W/"-prefixed) ETag leaves If-Match unset.
     */
    private void setIfMatch(HttpRequest request, String etag) {
        if (etag != null && !etag.startsWith("W/")) {
            request.getHeaders().setIfMatch(etag);
        }
    }

    /**
     * Reads to the end of the stream and decodes with the platform default charset. The input
     * stream is not closed here.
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

    /**
     * Each call adds one more handler, so repeated calls print each message again. The logger
     * passes CONFIG and above; the handler prints only records below INFO, so only CONFIG records
     * reach stdout.
     */
    public static void enableLogging() {
        Logger logger = Logger.getLogger(HttpTransport.class.getName());
        logger.setLevel(Level.CONFIG);
        logger.addHandler(new Handler() {
            @Override
            public void close() throws SecurityException {
            }

            @Override
            public void flush() {
            }

            @Override
            public void publish(LogRecord rec) {
                int requiredLogLevel = Level.INFO.intValue();
                if (rec.getLevel().intValue() < requiredLogLevel) {
                    System.out.println(rec.getMessage());
                }

            }
        });

    }


    /**
     * Returns lowercase hex that is always 32 characters, because each byte is padded to two
     * digits (0x0a gives "0a"). Input bytes use the platform default charset. Returns null only if
     * MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static BaseApiResponse parseAs(String s, Class<? extends BaseApiResponse> result) throws IOException {
        // The string is encoded with the default charset, and parseAs(byte[]) decodes it with the
        // same charset.
        return parseAs(s.getBytes(), result);
    }

    public static BaseApiResponse parseAs(byte[] bytes, Class<? extends BaseApiResponse> result) throws IOException {
        // Maps the empty prefix to the empty namespace so that elements without a namespace are
        // matched.
        XmlNamespaceDictionary dict = new XmlNamespaceDictionary().set("", "");
        XmlObjectParser parser = new XmlObjectParser(dict);

        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

        // parseAndClose closes the stream once parsing finishes.
        return parser.parseAndClose(stream, Charset.defaultCharset(), result);
    }

}
