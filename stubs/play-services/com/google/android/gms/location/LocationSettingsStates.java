/*
 * Stand-in for Google Play services' LocationSettingsStates (the real library needs the Play
 * services app, which cannot run here): which location sources a device has and can use.
 */
package com.google.android.gms.location;

/**
 * Play services also offers a static fromIntent that reads these states from a settings result
 * intent, while this stub can only be built through its constructor.
 */
public final class LocationSettingsStates {

    private final boolean mGpsUsable;
    private final boolean mNetworkLocationUsable;
    private final boolean mBleUsable;
    private final boolean mGpsPresent;
    private final boolean mNetworkLocationPresent;
    private final boolean mBlePresent;

    public LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable, boolean bleUsable,
                                  boolean gpsPresent, boolean networkLocationPresent, boolean blePresent) {
        mGpsUsable = gpsUsable;
        mNetworkLocationUsable = networkLocationUsable;
        mBleUsable = bleUsable;
        mGpsPresent = gpsPresent;
        mNetworkLocationPresent = networkLocationPresent;
        mBlePresent = blePresent;
    }

    public boolean isGpsUsable() {
        return mGpsUsable;
    }

    public boolean isNetworkLocationUsable() {
        return mNetworkLocationUsable;
    }

    public boolean isLocationUsable() {
        return mGpsUsable || mNetworkLocationUsable;
    }

    public boolean isBleUsable() {
        return mBleUsable;
    }

    public boolean isGpsPresent() {
        return mGpsPresent;
    }

    public boolean isNetworkLocationPresent() {
        return mNetworkLocationPresent;
    }

    public boolean isLocationPresent() {
        return mGpsPresent || mNetworkLocationPresent;
    }

    public boolean isBlePresent() {
        return mBlePresent;
    }
}
