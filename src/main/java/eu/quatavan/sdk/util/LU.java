/*
 * Logs exceptions at error level under one tag, with their stack traces.
 */
package eu.quatavan.sdk.util;

import android.util.Log;

/**
 * The SDK's log.
 */
public class LU {

    private static final String TAG = "OtodojazdSDK";

    public static void e(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
