package com.cyridor.datatypes.ridepoint;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.geo.GeoPoint;

/** A pick-up or destination place: a name and a position. */
public abstract class Location {
    protected String mName = "";
    protected Coords mCoords = new Coords();

    public String getName() {
        return mName;
    }

    public Coords getCoords() {
        return mCoords;
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(mCoords);
    }

    public boolean isValid() {
        return mCoords != null && mCoords.isValid();
    }

    /** The place as text for this device's user; lines are separated by "\n". */
    public abstract String stringifyLocal();
}
