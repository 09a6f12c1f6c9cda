package com.cyridor.devicetracker.datatypes;

/** A reported vehicle position in degrees. */
public class LocationPoint {
    public double lat;
    public double lon;

    public Coords toCoords() {
        return new Coords(lon, lat);
    }
}
