/*
 * Stand-in for Google Play services' LocationRequest (the real library needs the Play services
 * app, which cannot run here): how often and from which sources updates are wanted. The stand-in
 * provider asks Android's providers for updates at the interval; it has no other sources to choose.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long mInterval = 60 * 60 * 1000;
    long mFastestInterval = 10 * 60 * 1000;
    int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
