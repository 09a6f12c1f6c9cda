/*
 * Stand-in for the server's live-vehicle service (/TaxiServer/Live): a fleet of eight taxis of two
 * companies with positions in memory, answering the vehicles inside the map's bounds. The
 * dispatcher control (JobsService.moveVehicle) moves them.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LiveService {
    private static final Map<TaxiServer, LiveService> sByServer = new WeakHashMap<>();
    private static final String[] TYPES = { "sedan", "station_wagon", "minibus", "compact" };
    private static final String[] COLORS = { "yellow", "black", "blue", "green", "orange", "red", "white", "pink" };
    private static final String[] DRIVERS = { "Anna Karlsson", "Ben Okafor", "Carla Moretti", "Dmitri Lind",
            "Eva Nieminen", "Farid Haddad", "Greta Holm", "Hugo Virtanen" };

    /** By vehicle id (unique across companies): the vehicle's JSON plus "lat", "lon". */
    final Map<Integer, JSONObject> vehicles = new LinkedHashMap<>();
    final Map<Integer, JSONObject> companies = new LinkedHashMap<>();

    public static synchronized LiveService of(TaxiServer s) {
        return sByServer.get(s);
    }

    public void register(TaxiServer s) {
        synchronized (LiveService.class) {
            sByServer.put(s, this);
        }
        try {
            companies.put(1, new JSONObject().put("id", 1).put("name", "City Taxi"));
            companies.put(2, new JSONObject().put("id", 2).put("name", "Harbour Cabs"));
            // vehicles 101-104 and 201-204, uids 5000-5007, around the position the app shows without a fix
            for (int i = 0; i < 8; i++) {
                int vehicleId = (i / 4 + 1) * 100 + i % 4 + 1;
                String[] driver = DRIVERS[i].split(" ");
                vehicles.put(vehicleId, new JSONObject().put("uid", 5000 + i).put("vehicle_id", vehicleId)
                        .put("company_id", i / 4 + 1).put("callsign", "T" + vehicleId).put("num", String.valueOf(vehicleId))
                        .put("tags", new JSONObject().put("type", TYPES[i % 4]).put("color", COLORS[i]).put("capacity", i % 4 == 2 ? 8 : 4))
                        .put("driver", new JSONObject().put("first_name", driver[0]).put("last_name", driver[1]))
                        .put("lat", 60.1699 + 0.004 * (i % 3 - 1)).put("lon", 24.9384 + 0.006 * (i % 4 - 1.5)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.on("Live", "get_vehicles", this::getVehicles);
    }

    /** The vehicles inside {"min_lat","max_lat","min_lon","max_lon"} (all without bounds), with their companies. */
    synchronized Object getVehicles(TaxiServer.Request r) throws JSONException {
        JSONObject d = r.data;
        boolean bounded = d.has("min_lat");
        JSONArray list = new JSONArray();
        JSONArray comps = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (JSONObject v : vehicles.values()) {
            double lat = v.getDouble("lat");
            double lon = v.getDouble("lon");
            if (!bounded || (lat >= d.getDouble("min_lat") && lat <= d.getDouble("max_lat")
                    && lon >= d.getDouble("min_lon") && lon <= d.getDouble("max_lon"))) {
                list.put(new JSONObject(v.toString()));
                if (seen.add(v.getInt("company_id"))) {
                    comps.put(companies.get(v.getInt("company_id")));
                }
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
