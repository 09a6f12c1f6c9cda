package com.cyridor.devicetracker.datatypes;

/** When a job was picked up, started and closed (ms since the epoch, 0 = not yet). */
public class JobStateTimes {
    public long mTimePickedUp;
    public long mTimeStarted;
    public long mClosed;
}
