/*
 * Keeps the favorites list in memory and synchronises it with the server through a single
 * JSONResponseListener, which serves both the fetch made at login and every save. Each reply
 * replaces the list with the server's entries, then appends any local entry that is not within the
 * same distance of one of them. A save started by addFavorite with a callback travels with a
 * two-element tag, the favorite and its callback. That tag lets the reply report that favorite on
 * success or remove it again on failure. Saves without a tag report nothing.
 */
package com.cyridor.app.managers;

import android.content.Context;
import android.location.Location;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.util.Utilities;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.unicab.app.R;
import com.cyridor.web.JSONRequest;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The client's favorite places, kept on the server: loaded at sign-in, cleared at sign-out, saved
 * whole by serverSetFavorites(). A place within 10 m of a favorite is already one; the map also
 * counts a place named like a favorite (hasFavorite).
 */
public class FavoritesManager implements ClientSessionManager.ClientSessionListener, JSONResponseListener {

    /**
     * A checked exception whose message is the localised text shown to the user.
     */
    public static class DuplicateFavoriteException extends Exception {
        public DuplicateFavoriteException(String message) {
            super(message);
        }
    }

    static final String PATH = "/TaxiServer/Favorites";
    /**
     * Distance in metres, as returned by Location.distanceBetween.
     */
    static final float sSameDistance = 10f;

    private CyriDorAppBase mApp;
    private ArrayList<CustomLocation> mFavorites = new ArrayList<CustomLocation>();

    /**
     * Subscribing here means the session manager must already exist when this is constructed.
     */
    public FavoritesManager(CyriDorAppBase app) {
        mApp = app;
        app.getClientSessionManager().subscribe(this);
    }

    /**
     * The comparison is strict, so a point 9.5 m away matches and one exactly 10 m away does not.
     * An empty list always gives false.
     */
    public boolean contains(Coords coords) {
        float[] distance = new float[1];
        for (CustomLocation f : mFavorites) {
            Location.distanceBetween(f.getCoords().lat, f.getCoords().lon, coords.lat, coords.lon, distance);
            if (distance[0] < sSameDistance) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFavorite(String name, Coords coords) {
        for (CustomLocation f : mFavorites) {
            // Names are compared with equals, which is case-sensitive. A null name goes straight
            // to the distance check.
            if (name != null && name.equals(f.getName())) {
                return true;
            }
        }
        return contains(coords);
    }

    /** Adds a favorite here only; serverSetFavorites() saves it. */
    public void addFavorite(Context context, String name, Coords coords) throws DuplicateFavoriteException {
        if (contains(coords)) {
            throw new DuplicateFavoriteException(context.getString(R.string.this_location_is_already_a_favorite));
        }
        add(name, coords);
    }

    /** Adds a favorite and saves it; the callback hears the saved favorite or why not. */
    public void addFavorite(CustomLocation location, Utilities.AsyncCallback<Object> callback) {
        if (hasFavorite(location.stringify(), location.getCoords())) {
            callback.failure(new DuplicateFavoriteException(mApp.getString(R.string.this_location_is_already_a_favorite)));
            return;
        }
        // The favorite is added locally before the save, and the tag array is what handleSuccess
        // and handleFailure read back.
        save(new Object[] { add(location.stringify(), location.getCoords()), callback });
    }

    /**
     * Without a tag, a failed save leaves the local list as it is and informs no one.
     */
    public void serverSetFavorites() {
        save(null);
    }

    private CustomLocation add(String name, Coords coords) {
        CustomLocation f = new CustomLocation();
        f.setName(name);
        f.setCoords(new Coords(coords));
        mFavorites.add(f);
        return f;
    }

    /**
     * The full list is sent each time. If building the JSON fails, nothing is posted and any
     * pending callback is never called.
     */
    private void save(Object[] pending) {
        JSONArray list = new JSONArray();
        try {
            for (CustomLocation f : mFavorites) {
                list.put(new JSONObject().put("name", f.getName()).put("lat", f.getCoords().lat).put("lon", f.getCoords().lon));
            }
            JSONRequest.post(PATH, "set_favorites", new JSONObject().put("favorites", list), pending, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClientSessionEvent(int event, Object data) {
        if (event == ClientSessionManager.EVENT_LOGGED_IN) {
            JSONRequest.get(PATH, "get_favorites", null, null, this);
        } else if (event == ClientSessionManager.EVENT_LOGGED_OUT) {
            mFavorites.clear();
        }
    }

    /** The server's list, plus the favorites added here since it was asked. */
    @SuppressWarnings("unchecked")
    @Override
    public void handleSuccess(String method, Object tag, JSONObject reply) {
        // For example, if the server returns A and B and a local C is more than 10 m from both,
        // the list becomes A, B, C. A local entry near A is dropped.
        ArrayList<CustomLocation> added = mFavorites;
        mFavorites = new ArrayList<CustomLocation>();
        JSONArray list = reply.optJSONArray("favorites");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            add(o.optString("name"), new Coords(o.optDouble("lon"), o.optDouble("lat")));
        }
        for (CustomLocation f : added) {
            if (!contains(f.getCoords())) {
                mFavorites.add(f);
            }
        }
        // Only a save started by the callback overload carries a tag.
        if (tag != null) {
            ((Utilities.AsyncCallback<Object>) ((Object[]) tag)[1]).success(((Object[]) tag)[0]);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public int handleFailure(String method, Object tag, int code) {
        if (tag != null) {
            // The favorite that was not saved is dropped again.
            mFavorites.remove(((Object[]) tag)[0]);
            ((Utilities.AsyncCallback<Object>) ((Object[]) tag)[1]).failure(new Exception(mApp.getString(R.string.connection_error) + " " + code));
        }
        // The code is returned unchanged.
        return code;
    }
}
