package com.cyridor.map;

/** A latitude/longitude box. */
public class FixBounds {
    public double minLat, maxLat, minLon, maxLon;
}
