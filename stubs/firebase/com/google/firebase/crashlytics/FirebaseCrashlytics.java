/*
 * Stand-in for Firebase Crashlytics (the real SDK reports to Google's servers, which cannot be
 * reached here): keeps the user id and custom keys, and logs each recorded exception with them to
 * android.util.Log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> mKeys = new LinkedHashMap<>();
    private String mUserId = "";

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setUserId(String identifier) {
        mUserId = identifier;
    }

    public synchronized void setCustomKey(String key, String value) {
        mKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception: userId=" + mUserId + ", keys=" + mKeys, throwable);
    }
}
