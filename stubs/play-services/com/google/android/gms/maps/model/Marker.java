/*
 * Stand-in for Google Play services' maps Marker (the real library needs the Play services app,
 * which cannot run here): a marker kept in its map's list until removed. Position and rotation
 * have the getter/setter pairs that property animators look up by name.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String mId;
    private final List<Marker> mMarkers;
    private LatLng mPosition;
    private float mRotation;
    private float mZIndex;

    /**
     * Made by GoogleMap.addMarker, which passes the map's marker list; the marker adds itself.
     */
    public Marker(String id, MarkerOptions options, List<Marker> markers) {
        mId = id;
        mMarkers = markers;
        mPosition = options.mPosition;
        mRotation = options.mRotation;
        mZIndex = options.mZIndex;
        markers.add(this);
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void remove() {
        mMarkers.remove(this);
    }
}
