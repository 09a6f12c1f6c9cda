package com.cyridor.datatypes;

/** A requested kind of vehicle; 0 = no preference. */
public class VehicleType {
    public int type;

    public VehicleType(int type) {
        this.type = type;
    }
}
