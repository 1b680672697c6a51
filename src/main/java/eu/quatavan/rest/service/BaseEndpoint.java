/*
 * Supplies Retrofit with a base URL built from a configurable API URL plus an optional reference
 * that becomes the whole URL path, and resolves other paths against that URL. The setters change
 * the state that each getUrl call reads.
 */
package eu.quatavan.rest.service;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import eu.quatavan.R;
import eu.quatavan.base.Base;

import retrofit.Endpoint;

public class BaseEndpoint implements Endpoint {
    private static final String TAG = BaseEndpoint.class.getCanonicalName();

    private String mCarnetRef = null;
    private String mApiUrl = Base.getString(R.string.default_api_url);

    @Override
    public String getUrl() {
        String c = "";
        if(!TextUtils.isEmpty(mCarnetRef)) {
            c = "/"+mCarnetRef;
        }

        Uri.Builder builder = Uri.parse(mApiUrl).buildUpon().path(c);
        return builder.toString();
    }

    @Override
    public String getName() {
        // Falls back to "default" only when no reference is set. An empty string is returned as it
        // is.
        return getCarnetReference() != null ? getCarnetReference() : "default";
    }

    public String getBaseUrl(String path) {
        // Absolute URLs are returned unchanged, anything else is resolved against the endpoint URL
        if(path != null) {
            Uri uri = Uri.parse(path);
            if(uri.getHost() != null && uri.getScheme() != null) {
                return path;
            }
        }

        Uri base = Uri.parse(getUrl());
        Uri uri = base.buildUpon().path(path).build();
        return Uri.decode(uri.toString());
    }

    public void setApiUrl(String url) {
        mApiUrl = url;
    }

    public void setCarnetReference(String ref) {
        Log.d(TAG, "setCarnetReference: ref="+ref+", prev="+mCarnetRef);
        mCarnetRef = ref;
    }

    public String getCarnetReference() {
        Log.d(TAG, "getCarnetReference: ref="+mCarnetRef);
        return mCarnetRef;
    }
}
