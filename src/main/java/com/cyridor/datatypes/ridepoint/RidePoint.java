package com.cyridor.datatypes.ridepoint;

/** The pick-up or destination slot of a booking; valid once it holds a located place. */
public class RidePoint {
    private Location mLocation;

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public boolean isValid() {
        return mLocation != null && mLocation.isValid();
    }
}
