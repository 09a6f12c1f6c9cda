// Stand-in for Play services' MarkerOptions (Google Maps is not available here): only the position.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }
}
