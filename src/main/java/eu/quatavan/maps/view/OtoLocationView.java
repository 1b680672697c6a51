/*
 * Holds a location string and a coordinate pair and reflects them in three text views. The
 * one-argument setLocation overloads pass through the two-argument one, which stores both values
 * and then switches the views. A valid pair shows the decorated text and the clear button and
 * hides the GPS button. Otherwise the text is cleared, the clear button is hidden and the GPS
 * button is shown.
 */
package eu.quatavan.maps.view;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.maps.GPSTracker;
import eu.quatavan.rest.model.common.Address;

/**
 * Location view with clear and current location buttons
 */
public class OtoLocationView {

    /**
     * String location
     */
    private String mLocation;
    /**
     * Latitude/longitude location point
     */
    private LatLng mPoint;
    /**
     * Text view containing the location
     */
    private TextView mBtnLocation;
    /**
     * Text button for location clearing
     */
    private TextView mBtnClear;
    /**
     * Text button for current location definition
     */
    private TextView mBtnGps;

    /**
     * btnClear and btnGps may be null, and a null button is then left untouched; btnLocation is
     * written on every call, so it must not be null.
     */
    public OtoLocationView(TextView btnLocation, TextView btnClear, TextView btnGps) {

        mBtnLocation = btnLocation;
        mBtnClear = btnClear;
        mBtnGps = btnGps;
    }

    public void setLocation(String location) {

        setLocation(null, location);
    }

    public void setLocation(LatLng point, String location) {

        mPoint = point;
        mLocation = location;

        if (isLocationValid() && isPointValid()) {
            mBtnLocation.setText(Address.getDecoratedLocation(mLocation));
            if (mBtnClear != null) mBtnClear.setVisibility(View.VISIBLE);
            if (mBtnGps != null) {
                // In both branches the GPS progress indicator is hidden before the button's
                // visibility changes.
                GPSTracker.hideProgressBarFor(mBtnGps);
                mBtnGps.setVisibility(View.GONE);
            }

        } else {
            mBtnLocation.setText(null);
            if (mBtnClear != null) mBtnClear.setVisibility(View.GONE);
            if (mBtnGps != null) {
                GPSTracker.hideProgressBarFor(mBtnGps);
                mBtnGps.setVisibility(View.VISIBLE);
            }
        }
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(LatLng point) {

        setLocation(point, null);
    }

    public boolean isValid() {
        return isLocationValid() && isPointValid();
    }

    public boolean isLocationValid() {
        // Null and empty strings both count as invalid.
        return mLocation != null && mLocation.length() > 0;
    }

    public boolean isPointValid() {
        // A null point counts as unset, and so does a latitude or longitude of exactly zero.
        return mPoint != null && mPoint.latitude != 0 && mPoint.longitude != 0;
    }
}
