/*
 * Stand-in for the server's place service (/TaxiServer/Places), part of the TaxiServer stand-in:
 * an in-memory list of named places. "query" filters it by the query text, nearest to the query's
 * position first when it has one; "popular" ranks places by how often booked jobs start at them, "populardest" by
 * how often they end there; "suggestplace" keeps the suggested place, which later queries find.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlacesService {
    private static final int MAX = 10;
    private TaxiServer mServer;
    private final List<JSONObject> mPlaces = new CopyOnWriteArrayList<>();

    public void register(TaxiServer s) {
        mServer = s;
        // name, lat, lon, uses as pickup and as destination before the stand-in started
        try {
            add("Central Station", 59.3303, 18.0588, 40, 35);
            add("City Airport", 59.6519, 17.9186, 25, 50);
            add("Old Town Square", 59.3251, 18.0711, 15, 20);
            add("Harbour Ferry Terminal", 59.3150, 18.0900, 10, 12);
            add("University Hospital", 59.3490, 18.0290, 20, 8);
            add("Stadium North Gate", 59.3720, 18.0000, 5, 30);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.on("Places", "query", this::query);
        s.on("Places", "popular", r -> ranked("from_text", "uses"));
        s.on("Places", "populardest", r -> ranked("to_text", "dest_uses"));
        s.on("Places", "suggestplace", this::suggest);
    }

    private JSONObject add(String name, double lat, double lon, int uses, int destUses) throws JSONException {
        JSONObject p = new JSONObject().put("id", mServer.nextId()).put("name", name).put("lat", lat).put("lon", lon)
                .put("uses", uses).put("dest_uses", destUses);
        mPlaces.add(p);
        return p;
    }

    private Object query(TaxiServer.Request r) throws JSONException {
        String text = r.data.optString("query").trim().toLowerCase(Locale.ROOT);
        double lat = r.data.optDouble("lat", 0), lon = r.data.optDouble("lon", 0);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : mPlaces) {
            if (!text.isEmpty() && p.optString("name").toLowerCase(Locale.ROOT).contains(text)) {
                found.add(p);
            }
        }
        if (r.data.has("lat")) {
            found.sort(Comparator.comparingDouble(p -> Math.hypot(p.optDouble("lat") - lat, p.optDouble("lon") - lon)));
        }
        return reply(found);
    }

    /** Places by seeded uses plus the stored jobs whose route text names them. */
    private Object ranked(String routeKey, String usesKey) throws JSONException {
        List<JSONObject> list = new ArrayList<>(mPlaces);
        list.sort(Comparator.comparingInt((JSONObject p) -> -uses(p, routeKey, usesKey)));
        return reply(list.subList(0, Math.min(MAX, list.size())));
    }

    private int uses(JSONObject place, String routeKey, String usesKey) {
        int n = place.optInt(usesKey);
        String name = place.optString("name");
        for (JSONObject job : mServer.jobs.values()) {
            JSONObject route = job.optJSONObject("route");
            if (route != null && route.optString(routeKey).contains(name)) {
                n++;
            }
        }
        return n;
    }

    private Object suggest(TaxiServer.Request r) throws Exception {
        JSONObject s = r.data.optJSONObject("placesuggestion");
        if (s == null || s.optString("name").trim().isEmpty() || !s.has("lat") || !s.has("lon")) {
            throw new TaxiServer.Failure(400, 400, "a suggestion needs a name and a position");
        }
        return new JSONObject().put("place", add(s.getString("name").trim(), s.getDouble("lat"), s.getDouble("lon"), 0, 0));
    }

    private static JSONObject reply(List<JSONObject> places) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject p : places) {
            a.put(new JSONObject().put("id", p.get("id")).put("name", p.get("name")).put("lat", p.get("lat")).put("lon", p.get("lon")));
        }
        return new JSONObject().put("places", a);
    }
}
