package com.cyridor.geo;

import com.cyridor.devicetracker.datatypes.Coords;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GeoTest {

    @Test
    public void distanceOfKnownPointsInMetres() {
        // One degree along a meridian: 6371 km * pi / 180.
        assertEquals(111194.9, Geo.getDistance(new Coords(18.0, 59.0), new Coords(18.0, 60.0)), 0.5);
        // Paris - London (Coords take longitude first): about 343.6 km on the great circle.
        assertEquals(343556, Geo.getDistance(new Coords(2.3522, 48.8566), new Coords(-0.1278, 51.5074)), 500);
        assertEquals(0.0, Geo.getDistance(new Coords(18.0, 59.0), new Coords(18.0, 59.0)), 0);
    }
}
