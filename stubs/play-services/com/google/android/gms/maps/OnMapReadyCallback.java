/*
 * Stand-in for Google Play services' maps OnMapReadyCallback (the real library needs the Play
 * services app, which cannot run here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
