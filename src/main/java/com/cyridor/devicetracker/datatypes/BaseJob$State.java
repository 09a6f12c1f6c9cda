package com.cyridor.devicetracker.datatypes;

/**
 * A job's state as the server reports it: status bits (0x10000 active, 0xe0000 canceled, neither
 * closed), the extended state while active, and the assigned vehicle (0 for none).
 */
public class BaseJob$State {
    public int mStatus;
    public int mState;
    public int mAssignedVehicle;
}
