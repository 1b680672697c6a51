/*
 * Builds Retrofit service proxies that share one setup. Each uses an OkHttp client with 30-second
 * timeouts that OAuth-signs every request, a Gson converter, and an interceptor that adds fixed
 * headers and a session cookie. The session is static state: a random id created on the first
 * request, whose expiry moves 24 minutes ahead on each intercepted request and which clearSession
 * discards. create(Class) reuses one adapter bound to the shared BaseEndpoint, while create(Class,
 * String) builds a new adapter on each call.
 */
package eu.quatavan.rest.service;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import eu.quatavan.BuildConfig;
import eu.quatavan.base.IocApplication;
import eu.quatavan.rest.gson.Gson;
import eu.quatavan.util.OtoSecurity;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ServiceFactory {

    public static void clearSession() {
        Log.d(TAG, "clearSession");
        // Only the id is dropped and the old expiry stays. isSessionActive still reports false,
        // and the next getSessionId generates a new id.
        mSessionId = null;
    }

    /**
     * Synchronized so concurrent first requests create a single id. Generating it also starts the
     * expiry window.
     */
    public static synchronized String getSessionId() {
        if(mSessionId == null) {
            generateSessionId();
        }
        return mSessionId;
    }

    private static void generateSessionId() {
        // The id is the md5 of a random long's decimal text.
        String newId = OtoSecurity.md5(""+new SecureRandom().nextLong());
        Log.d(TAG, "generateSessionId");
        mSessionId = newId;
        extendSessionLifetime();
    }

    public static boolean isSessionActive() {
        Log.d(TAG, "isSessionActive: hasSessionId="+(mSessionId != null)+", mSessionExpiration="+mSessionExpiration);
        // Needs both an id and an expiry in the future. After more than 24 minutes without a
        // request it turns false, even though the id remains.
        return (mSessionId != null && mSessionExpiration != null && mSessionExpiration.after(new Date()));
    }

    private static void extendSessionLifetime() {
        Log.d(TAG, "extendSessionLifetime");
        // 1000 * 1440 s = 1,440,000 ms, which is 24 minutes and fits in an int.
        mSessionExpiration = new Date(System.currentTimeMillis() + 1000 * SESSION_LIFETIME_SEC);
    }

    private static final String TAG = ServiceFactory.class.getCanonicalName();
    private static final BaseEndpoint mDefaultEndpoint = new BaseEndpoint();
    private static String mConsumerKey = "dummyKey";
    private static String mConsumerSecret = "dummySecret";
    private static RestAdapter mDefaultAdapter;
    private static final String SESSION_KEY = "PHPSESSID";
    private static String mSessionId;
    /**
     * Seconds, not minutes: 24*60 = 1440 s, which is 24 minutes.
     */
    private static final int SESSION_LIFETIME_SEC = 24*60;
    private static Date mSessionExpiration;
    private static final int READ_TIMEOUT_MILLIS = 30 * 1000;
    private static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000;

    public static BaseEndpoint getEndpoint() {
        return mDefaultEndpoint;
    }

    private ServiceFactory() {

    }

    public static <S> S create(Class<S> cls) {
        // Built lazily once. The consumer key and secret in effect at that moment stay in this
        // adapter, so later setters only affect adapters built afterwards.
        if(mDefaultAdapter == null) {
            System.setProperty("debug", "true");
            mDefaultAdapter = defaultBuilder().setEndpoint(mDefaultEndpoint).build();
        }
        return mDefaultAdapter.create(cls);
    }

    public static <S> S create(Class<S> cls, String apiUrl) {
        System.setProperty("debug", "true");
        // Not cached: each call builds a new client and adapter for the given URL.
        return defaultBuilder().setEndpoint(apiUrl).build().create(cls);
    }

    private static RestAdapter.Builder defaultBuilder() {
        // Each builder gets its own consumer from the key and secret current at build time.
        RetrofitHttpOAuthConsumer consumer = new RetrofitHttpOAuthConsumer(mConsumerKey, mConsumerSecret);

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        client.setReadTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        SigningOkClient signingClient = new SigningOkClient(client, consumer);


        return new RestAdapter.Builder().setClient(signingClient)
                .setRequestInterceptor(requestInterceptor)
                .setConverter(new GsonConverter(Gson.getInstance()))
                .setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE);
    }

    private static final RequestInterceptor requestInterceptor = new RequestInterceptor() {
        private final String TAG = RequestInterceptor.class.getName();

        @Override
        public void intercept(RequestFacade requestFacade) {
            requestFacade.addHeader("User-Agent", "inOneCar-Android/4.1.9");
            requestFacade.addHeader("Accept-Language", Locale.getDefault().toString());
            requestFacade.addHeader("X-Requested-With", "XMLHttpRequest");
            requestFacade.addHeader("X-Cert-Hash", IocApplication.getInstance().getCertificateSHA1FingerprintHash());

            // getSessionId() creates the session id on first use
            Log.d(TAG, "intercept: hasSessionId="+(getSessionId() != null));
            // The getSessionId call in the log line above has already created an id, so this
            // branch runs on every request and sends PHPSESSID=<id>.
            if(mSessionId != null) {
                requestFacade.addHeader("Cookie", SESSION_KEY+"="+getSessionId());
            }
            // Every request pushes the expiry 24 minutes past now, so the session stays active as
            // long as requests keep coming.
            extendSessionLifetime();
        }
    };

    public static void setConsumerSecret(String consumerSecret) {
        mConsumerSecret = consumerSecret;
    }

    public static void setConsumerKey(String consumerKey) {
        mConsumerKey = consumerKey;
    }

    public static String getConsumerKey() {
        return mConsumerKey;
    }

    public static String getConsumerSecret() {
        return mConsumerSecret;
    }
}
