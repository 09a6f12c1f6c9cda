/*
 * Follows the device's position through Android's LocationManager and shares one system
 * LocationListener among its own listeners. The first addListener starts updates from GPS and
 * network, the last removeListener stops them, and each update or provider change is forwarded to
 * every listener. getLastKnownLocation and getFixQuality read the newest cached fix from either
 * provider and do not need any listener.
 */
package com.cyridor.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;

/** The device's position (GPS and network), followed while someone listens; without a fix, a default position. */
public class LocationTracker {

    public interface Listener {
        void onLocationChanged(Location location);

        void onProviderChanged();
    }

    /**
     * newestFix keeps the earlier provider when two fixes have equal times, so GPS wins a tie.
     */
    static final String[] sProviders = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
    static final float sGoodAccuracy = 100f;
    static final double sDefaultLat = 60.1699;
    static final double sDefaultLon = 24.9384;

    private LocationManager mLocationManager;
    private ArrayList<Listener> mListeners = new ArrayList<Listener>();
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The list is copied before the loop so a listener that removes itself during the
            // callback causes no ConcurrentModificationException.
            for (Listener l : new ArrayList<Listener>(mListeners)) {
                l.onLocationChanged(location);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            onProviderChanged();
        }

        @Override
        public void onProviderDisabled(String provider) {
            onProviderChanged();
        }

        private void onProviderChanged() {
            for (Listener l : new ArrayList<Listener>(mListeners)) {
                l.onProviderChanged();
            }
        }
    };

    public LocationTracker(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void addListener(Listener l) {
        if (mListeners.contains(l)) {
            return;
        }
        mListeners.add(l);
        // Only the first listener registers with the system, and later ones share those updates,
        // requested every 1000 ms with no minimum distance.
        if (mListeners.size() == 1) {
            try {
                for (String p : sProviders) {
                    // Providers the device lacks are skipped, because requesting updates from an
                    // unknown provider throws.
                    if (mLocationManager.getAllProviders().contains(p)) {
                        mLocationManager.requestLocationUpdates(p, 1000, 0, mLocationListener, Looper.getMainLooper());
                    }
                }
            } catch (SecurityException e) {
                // No location permission: the listeners hear nothing.
                e.printStackTrace();
            }
        }
    }

    public void removeListener(Listener l) {
        // remove returns false for a listener that was never added, so removing one cannot stop
        // updates for the others.
        if (mListeners.remove(l) && mListeners.isEmpty()) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    public boolean isGPSEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** The newest fix; the default position (never null) when there is none. */
    public Location getLastKnownLocation() {
        Location fix = newestFix();
        if (fix == null) {
            // With no cached fix, a Location from provider "default" at the default coordinates is
            // returned; its time is 0 and it has no accuracy.
            fix = new Location("default");
            fix.setLatitude(sDefaultLat);
            fix.setLongitude(sDefaultLon);
        }
        return fix;
    }

    /** 0: a fix within 100 m; 1: a less accurate fix; 2: no fix. */
    public int getFixQuality() {
        Location fix = newestFix();
        if (fix == null) {
            return 2;
        }
        // A fix without accuracy counts as good; for example, 80 m gives 0 and 150 m gives 1.
        return (!fix.hasAccuracy() || fix.getAccuracy() <= sGoodAccuracy) ? 0 : 1;
    }

    private Location newestFix() {
        Location newest = null;
        try {
            for (String p : sProviders) {
                Location l = mLocationManager.getLastKnownLocation(p);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return newest;
    }
}
