/*
 * Stand-in for Google Play services' LocationServices (the real library needs the Play services
 * app, which cannot run here): the entry points of the stand-in fused location provider and
 * geofencing service.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
