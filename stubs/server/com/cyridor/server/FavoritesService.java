/*
 * Stand-in for the server's favorites service (/TaxiServer/Favorites): each client's favorite
 * places in memory, read and replaced whole.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FavoritesService {
    private final Map<Long, JSONArray> mFavorites = new ConcurrentHashMap<>();

    public void register(TaxiServer s) {
        s.on("Favorites", "get_favorites", this::get);
        s.on("Favorites", "set_favorites", this::set);
    }

    Object get(TaxiServer.Request r) throws TaxiServer.Failure, JSONException {
        JSONArray list = mFavorites.get(r.client());
        return new JSONObject().put("favorites", list == null ? new JSONArray() : list);
    }

    /** {"favorites":[{"name","lat","lon"}]}: each needs a name and a position. */
    Object set(TaxiServer.Request r) throws TaxiServer.Failure, JSONException {
        long client = r.client();
        JSONArray list = r.data.getJSONArray("favorites");
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            if (f.optString("name").isEmpty() || !f.has("lat") || !f.has("lon")) {
                throw new TaxiServer.Failure(400, 400, "a favorite needs a name and a position");
            }
        }
        mFavorites.put(client, list);
        return get(r);
    }
}
