package com.cyridor.util;

/** A subscription to updates that come at most once per mInterval ms. */
public class UpdateSubscriber {
    public final long mInterval;

    public UpdateSubscriber(long interval) {
        mInterval = interval;
    }
}
