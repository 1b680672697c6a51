/*
 * Part of the stand-in for Google Play services' location library (the real one needs the Play
 * services app, which cannot run here): the Geofence that Geofence.Builder builds.
 */
package com.google.android.gms.location;

final class CircularGeofence implements Geofence {

    final String mRequestId;
    final double mLatitude;
    final double mLongitude;
    final float mRadius;
    final long mExpirationDuration;
    final int mTransitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, long expirationDuration, int transitionTypes) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationDuration = expirationDuration;
        mTransitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public String toString() {
        return "Geofence{" + mRequestId + ", " + mLatitude + "," + mLongitude + ", r=" + mRadius + "}";
    }
}
