/*
 * Stand-in for Google Play services' ConnectionResult (the real library needs the Play services
 * app, which cannot run here). The stand-ins are always available, so SUCCESS is what callers get.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * No message comes with a result made from a code alone.
     */
    public String getErrorMessage() {
        return null;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mErrorCode + "}";
    }
}
