package com.cyridor.devicetracker.datatypes;

/** Where a job was booked from (mSource, 18 = this app) and the price paid, in thousandths. */
public class JobAccount {
    public int mSource;
    public double mPricePaid;
}
