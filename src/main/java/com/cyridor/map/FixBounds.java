package com.cyridor.map;

/**
 * A latitude/longitude box, e.g. the part of the world a map shows.
 */
public class FixBounds {
    public double minLat;
    public double maxLat;
    public double minLon;
    public double maxLon;
}
