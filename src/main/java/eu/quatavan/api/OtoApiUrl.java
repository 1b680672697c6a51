package eu.quatavan.api;

import android.net.Uri;

import com.google.api.client.http.GenericUrl;

import eu.quatavan.R;
import eu.quatavan.base.Base;

import java.util.HashMap;
import java.util.Map;

/**
 * URL of the older API: {apiUrl}/api/{module}/{method}. Values put on the URL go in its query, values
 * put on getPost() in a form body; a URL with post values is sent as POST.
 */
public class OtoApiUrl extends GenericUrl {

    private static String mApiUrl;

    private final String mModule;
    private final Map<String, Object> mPost = new HashMap<>();
    private boolean mDisableOAuth;

    public OtoApiUrl(String module) {
        this(getApiUrl(), module);
    }

    public OtoApiUrl(String host, String module) {
        super(host);
        mModule = module;
        setRawPath("/api/" + module);
    }

    /**
     * The API's host, as boot names it; the app's default_api_url until then.
     */
    public static String getApiUrl() {
        if (mApiUrl == null) {
            mApiUrl = Base.getString(R.string.default_api_url);
        }
        return mApiUrl;
    }

    public static void setApiUrl(String apiUrl) {
        mApiUrl = apiUrl;
    }

    /**
     * An absolute URL as it is, a path (a picture's, a logo's) on the API's host.
     */
    public static String getBaseUrl(String path) {
        if (path != null) {
            Uri uri = Uri.parse(path);
            if (uri.getHost() != null && uri.getScheme() != null) {
                return path;
            }
        }
        return Uri.parse(getApiUrl()).buildUpon().path(path).build().toString();
    }

    public void setMethod(String method) {
        setRawPath("/api/" + mModule + "/" + method);
    }

    public Map<String, Object> getPost() {
        return mPost;
    }

    public boolean isPost() {
        return !mPost.isEmpty();
    }

    public void disableOAuth() {
        mDisableOAuth = true;
    }

    public boolean getDisableOAuth() {
        return mDisableOAuth;
    }
}
