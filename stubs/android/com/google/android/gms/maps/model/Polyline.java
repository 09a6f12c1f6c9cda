// Stand-in for Play services' Polyline (Google Maps is not available here): colour and points of a line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mMap;
    private final int mColor;
    private List<LatLng> mPoints = new ArrayList<LatLng>();

    /** Stand-in only: the map keeps its lines in the given list. */
    public Polyline(List<Polyline> map, PolylineOptions options) {
        mMap = map;
        mColor = options.mColor;
    }

    public int getColor() { return mColor; }
    public List<LatLng> getPoints() { return mPoints; }
    public void setPoints(List<LatLng> points) { mPoints = new ArrayList<LatLng>(points); }
    public void remove() { mMap.remove(this); }
}
