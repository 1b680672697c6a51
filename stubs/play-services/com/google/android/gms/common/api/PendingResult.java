/*
 * Stand-in for Google Play services' PendingResult (the real library needs the Play services app,
 * which cannot run here). The stand-in calls finish before they return, so the result is known
 * and the callback runs at once.
 */
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
