package eu.quatavan.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Gives the position a fraction of the way from one point to another, for marker animations.
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Straight blend of latitude and longitude that crosses the 180th meridian the short way, so
     * from 179 to -179 it passes 180 rather than 0.
     */
    class LinearFixed implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            // LatLng wraps longitudes outside -180..180 back into range.
            return new LatLng(lat, lng);
        }
    }
}
