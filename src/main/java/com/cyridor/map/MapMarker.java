/*
 * Wraps one map Marker and forwards icon, anchor, position, visibility and removal to it. It is
 * created inside the package through the package-private constructor, as MapHandler.addMarker
 * does, and callers never hold the Marker itself.
 */
package com.cyridor.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/** A marker on a MapHandler's map. */
public class MapMarker {

    private Marker mMarker;

    MapMarker(Marker marker) {
        mMarker = marker;
    }

    public void setIcon(Bitmap icon) {
        mMarker.setIcon(icon);
    }

    public void setAnchor(float u, float v) {
        mMarker.setAnchor(u, v);
    }

    public void setPosition(double lat, double lon) {
        mMarker.setPosition(new LatLng(lat, lon));
    }

    public void setVisible(boolean visible) {
        mMarker.setVisible(visible);
    }

    public void remove() {
        mMarker.remove();
    }
}
