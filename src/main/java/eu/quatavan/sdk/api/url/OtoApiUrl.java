package eu.quatavan.sdk.api.url;

import java.util.Iterator;
import java.util.Map;

/**
 * URL of the SDK's API in the older API's shape, {apiUrl}/api/{module}/{method}, the apiUrl being
 * the one the SDK's boot names (not the app's).
 */
public class OtoApiUrl extends eu.quatavan.api.OtoApiUrl {

    private static String mApiUrl;

    public OtoApiUrl(String module) {
        this(mApiUrl, module);
    }

    public OtoApiUrl(String apiUrl, String module) {
        super(apiUrl, module);
    }

    public static void setApiUrl(String apiUrl) {
        mApiUrl = apiUrl;
    }

    /**
     * The HTTP method the URL is sent with, as OAuth signs it.
     */
    public String getMethod() {
        return isPost() ? "POST" : "GET";
    }

    /**
     * Drops the post values that are null (a route without a name of its places), returns the url.
     */
    public OtoApiUrl removeNullPostValues(OtoApiUrl url) {
        Iterator<Map.Entry<String, Object>> iterator = url.getPost().entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() == null) {
                iterator.remove();
            }
        }
        return url;
    }
}
