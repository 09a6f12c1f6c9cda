/*
 * Stand-in for the server's favorites service (/TaxiServer/Favorites): each client's favorite
 * places in memory, read and replaced whole.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class FavoritesService {
    private static final Map<TaxiServer, FavoritesService> sByServer = new WeakHashMap<>();
    private final Map<Long, JSONArray> mFavorites = new ConcurrentHashMap<>();

    public static synchronized FavoritesService of(TaxiServer s) {
        return sByServer.get(s);
    }

    /** The client's saved favorites: [{"name","lat","lon"}]. */
    public JSONArray favorites(long clientId) {
        JSONArray list = mFavorites.get(clientId);
        return list == null ? new JSONArray() : list;
    }

    public void register(TaxiServer s) {
        synchronized (FavoritesService.class) {
            sByServer.put(s, this);
        }
        s.on("Favorites", "get_favorites", this::get);
        s.on("Favorites", "set_favorites", this::set);
    }

    Object get(TaxiServer.Request r) throws TaxiServer.Failure, JSONException {
        return new JSONObject().put("favorites", favorites(r.client()));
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
