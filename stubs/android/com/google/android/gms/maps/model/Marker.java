// Stand-in for Play services' Marker (Google Maps is not available here): position, icon, anchor and
// visibility of a marker on the stand-in GoogleMap; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMap;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private float mAnchorU = 0.5f, mAnchorV = 1f;
    private boolean mVisible = true;

    /** Stand-in only: the map keeps its markers in the given list. */
    public Marker(List<Marker> map, MarkerOptions options) {
        mMap = map;
        mPosition = options.mPosition;
    }

    public LatLng getPosition() { return mPosition; }
    public void setPosition(LatLng position) { mPosition = position; }
    public BitmapDescriptor getIcon() { return mIcon; }  // stand-in only
    public void setIcon(BitmapDescriptor icon) { mIcon = icon; }
    public float getAnchorU() { return mAnchorU; }  // stand-in only
    public float getAnchorV() { return mAnchorV; }  // stand-in only
    public void setAnchor(float u, float v) { mAnchorU = u; mAnchorV = v; }
    public boolean isVisible() { return mVisible; }
    public void setVisible(boolean visible) { mVisible = visible; }
    public void remove() { mMap.remove(this); }
}
