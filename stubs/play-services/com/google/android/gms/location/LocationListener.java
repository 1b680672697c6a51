/*
 * Stand-in for Google Play services' location LocationListener (the real library needs the Play
 * services app, which cannot run here).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
