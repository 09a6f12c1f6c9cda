package com.cyridor.devicetracker.datatypes;

/** Where a tracked vehicle is. */
public class VehicleLocation {
    public LocationPoint mLocation = new LocationPoint();
}
