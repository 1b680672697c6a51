/*
 * Stand-in for Google Play services' OnCompleteListener (the real tasks library belongs to the
 * Play services / Firebase SDK, whose services cannot run here).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
