/*
 * Stand-in for Google Play services' ResultCallback (the real library needs the Play services
 * app, which cannot run here).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
