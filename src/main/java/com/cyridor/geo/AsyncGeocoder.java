/*
 * Looks up the address at a position away from the main thread. Each call starts its own thread,
 * which asks Android's Geocoder for one address, wraps it as an AddressLocation and posts either
 * the result or the error to a Handler on the main looper. The listener gets the queried Coords
 * back so it can match answers to requests. Nothing cancels or orders these threads, so answers to
 * overlapping calls can arrive in any order.
 */
package com.cyridor.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.cyridor.datatypes.ridepoint.AddressLocation;
import com.cyridor.devicetracker.datatypes.Coords;

import java.io.IOException;
import java.util.List;

/** Reverse geocoding with Android's Geocoder on a worker thread; the listener hears it on the main thread. */
public class AsyncGeocoder {

    public interface OnLocationCallListener {
        void onSuccess(com.cyridor.datatypes.ridepoint.Location result, Coords originQuery);

        void onFail(Coords originQuery, Exception e);
    }

    private Geocoder mGeocoder;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public AsyncGeocoder(Context context) {
        mGeocoder = new Geocoder(context);
    }

    /** The tag names the request (its thread). */
    public void asyncFromLocation(final Coords coords, final OnLocationCallListener listener, Object tag) {
        new Thread("geocoder " + tag) {
            @Override
            public void run() {
                try {
                    List<Address> addresses = mGeocoder.getFromLocation(coords.lat, coords.lon, 1);
                    if (addresses == null || addresses.isEmpty()) {
                        // An empty result becomes an IOException so that it reaches onFail in the
                        // same way as a geocoder error.
                        throw new IOException("no address at " + coords.lat + ", " + coords.lon);
                    }
                    final AddressLocation result = new AddressLocation(addresses.get(0));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result, coords);
                        }
                    });
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(coords, e);
                        }
                    });
                }
            }
        }.start();
    }
}
