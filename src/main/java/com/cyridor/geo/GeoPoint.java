/*
 * Wraps a Coords for map use, keeping the given reference without copying it.
 */
package com.cyridor.geo;

import com.cyridor.devicetracker.datatypes.Coords;

/** A point on the map. */
public class GeoPoint {
    private final Coords mCoords;

    public GeoPoint(Coords coords) {
        mCoords = coords;
    }

    public Coords getCoords() {
        return mCoords;
    }
}
