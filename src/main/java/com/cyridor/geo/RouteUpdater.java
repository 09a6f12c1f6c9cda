package com.cyridor.geo;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.Route;

import java.util.ArrayList;

/** The route between the booking's two points: no routing engine, so the straight line at a city speed. */
public class RouteUpdater {
    public static final int EVENT_ROUTE_UPDATED = 3;

    /** Metres per second for the estimated duration (30 km/h). */
    static final double CITY_SPEED = 30 / 3.6;

    public interface RouteUpdateListener {
        void onRouteUpdateEvent(int eventId);
    }

    private Route mRoute = new Route();
    private final ArrayList<RouteUpdateListener> mListeners = new ArrayList<RouteUpdateListener>();

    public Route getRoute() {
        return mRoute;
    }

    public void addListener(RouteUpdateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(RouteUpdateListener listener) {
        mListeners.remove(listener);
    }

    /** Sets the ends and texts (null or invalid = unset); distance, duration and points need both ends. */
    public void update(Coords from, String fromText, Coords to, String toText) {
        boolean hasFrom = from != null && from.isValid();
        boolean hasTo = to != null && to.isValid();
        mRoute.mFrom = hasFrom ? new Coords(from) : new Coords(0, 0);
        mRoute.mTo = hasTo ? new Coords(to) : new Coords(0, 0);
        mRoute.mFromText = hasFrom && fromText != null ? fromText : "";
        mRoute.mToText = hasTo && toText != null ? toText : "";
        mRoute.mRoutePoints.clear();
        mRoute.mDistance = 0;
        mRoute.mEstDuration = 0;
        if (hasFrom && hasTo) {
            mRoute.mDistance = (int) Math.round(Geo.getDistance(from, to));
            mRoute.mEstDuration = (int) Math.round(mRoute.mDistance / CITY_SPEED);
            mRoute.mRoutePoints.add((int) Math.round(from.lat * 1E6));
            mRoute.mRoutePoints.add((int) Math.round(from.lon * 1E6));
            mRoute.mRoutePoints.add((int) Math.round(to.lat * 1E6));
            mRoute.mRoutePoints.add((int) Math.round(to.lon * 1E6));
        }
        for (RouteUpdateListener l : new ArrayList<RouteUpdateListener>(mListeners)) {
            l.onRouteUpdateEvent(EVENT_ROUTE_UPDATED);
        }
    }

    /** Starts a new route with no ends (a booked job keeps the old one). */
    public void reset() {
        mRoute = new Route();
        update(null, null, null, null);
    }
}
