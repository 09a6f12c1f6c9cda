// Stand-in for Play services' PolylineOptions (Google Maps is not available here): only the colour.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    int mColor;

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }
}
