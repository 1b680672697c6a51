/*
 * Stand-in for Google Play services' Task (the real tasks library belongs to the Play services /
 * Firebase SDK, whose services cannot run here): the result of a call that the stand-ins finish
 * before they return. Listeners run on the main looper, as the real ones do.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult mResult;

    public Task(TResult result) {
        mResult = result;
    }

    public TResult getResult() {
        return mResult;
    }

    /**
     * The stand-ins finish their calls before they return, so a task never fails.
     */
    public boolean isSuccessful() {
        return true;
    }

    public Exception getException() {
        return null;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
