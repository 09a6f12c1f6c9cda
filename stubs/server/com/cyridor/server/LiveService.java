/*
 * Stand-in for the server's live-vehicle service (/TaxiServer/Live): a small fleet of taxis of two
 * companies with positions in memory, answering the vehicles inside the map's bounds. The
 * dispatcher control (JobsService.moveVehicle) moves them.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

public class LiveService {
    private static final Map<TaxiServer, LiveService> sByServer = new WeakHashMap<>();
    private static final String[] TYPES = { "sedan", "station_wagon", "minibus", "compact" };
    private static final String[] COLORS = { "yellow", "black", "blue", "green", "orange", "red", "white", "pink" };
    private static final String[][] DRIVERS = { { "Anna", "Karlsson" }, { "Ben", "Okafor" }, { "Carla", "Moretti" },
            { "Dmitri", "Lind" }, { "Eva", "Nieminen" }, { "Farid", "Haddad" }, { "Greta", "Holm" }, { "Hugo", "Virtanen" } };

    /** By vehicle id (unique across companies): the vehicle's JSON plus "lat", "lon". */
    final Map<Integer, JSONObject> vehicles = new java.util.LinkedHashMap<>();
    final Map<Integer, JSONObject> companies = new java.util.LinkedHashMap<>();

    public static LiveService of(TaxiServer s) {
        synchronized (sByServer) {
            return sByServer.get(s);
        }
    }

    public LiveService() {
        try {
            seed();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void seed() throws JSONException {
        companies.put(1, new JSONObject().put("id", 1).put("name", "City Taxi"));
        companies.put(2, new JSONObject().put("id", 2).put("name", "Harbour Cabs"));
        for (int i = 0; i < 8; i++) {
            int company = i < 4 ? 1 : 2;
            int vehicleId = company * 100 + i % 4 + 1;
            JSONObject v = new JSONObject().put("uid", 5000 + i).put("vehicle_id", vehicleId).put("company_id", company)
                    .put("callsign", "T" + vehicleId).put("num", String.valueOf(vehicleId))
                    .put("tags", new JSONObject().put("type", TYPES[i % 4]).put("color", COLORS[i]).put("capacity", i % 4 == 2 ? 8 : 4))
                    .put("driver", new JSONObject().put("first_name", DRIVERS[i][0]).put("last_name", DRIVERS[i][1]))
                    // spread around the city centre the app shows without a fix
                    .put("lat", 60.1699 + 0.004 * (i % 3 - 1)).put("lon", 24.9384 + 0.006 * (i % 4 - 1.5));
            vehicles.put(vehicleId, v);
        }
    }

    public void register(TaxiServer s) {
        synchronized (sByServer) {
            sByServer.put(s, this);
        }
        s.on("Live", "get_vehicles", JobsService.json(this::getVehicles));
    }

    /** The vehicles inside {"min_lat","max_lat","min_lon","max_lon"} (all when no bounds), with their companies. */
    synchronized Object getVehicles(TaxiServer.Request r) throws JSONException {
        JSONObject d = r.data;
        boolean bounded = d.has("min_lat") && d.has("max_lat") && d.has("min_lon") && d.has("max_lon");
        JSONArray list = new JSONArray();
        JSONArray comps = new JSONArray();
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (JSONObject v : vehicles.values()) {
            double lat = v.getDouble("lat");
            double lon = v.getDouble("lon");
            if (bounded && (lat < d.getDouble("min_lat") || lat > d.getDouble("max_lat")
                    || lon < d.getDouble("min_lon") || lon > d.getDouble("max_lon"))) {
                continue;
            }
            list.put(new JSONObject(v.toString()));
            if (seen.add(v.getInt("company_id"))) {
                comps.put(companies.get(v.getInt("company_id")));
            }
        }
        return new JSONObject().put("vehicles", list).put("companies", comps);
    }

    /** The vehicle's description without its position; null for an unknown id. */
    synchronized JSONObject info(int vehicleId) throws JSONException {
        JSONObject v = vehicles.get(vehicleId);
        if (v == null) {
            return null;
        }
        JSONObject info = new JSONObject(v.toString());
        info.remove("lat");
        info.remove("lon");
        return info;
    }

    synchronized JSONObject position(int vehicleId) throws JSONException {
        JSONObject v = vehicles.get(vehicleId);
        return v == null ? null : new JSONObject().put("lat", v.getDouble("lat")).put("lon", v.getDouble("lon"));
    }

    synchronized void move(int vehicleId, double lat, double lon) throws JSONException {
        vehicles.get(vehicleId).put("lat", lat).put("lon", lon);
    }
}
