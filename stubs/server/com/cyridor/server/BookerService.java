// Stand-in for the server's booker service (/TaxiServer/Booker): bookings and offers to a vehicle (answered by the
// control answerOffer or timed out) as jobs in TaxiServer.jobs, cancel, reroute, rating, and a job's driver, receipt and token.
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BookerService {
    private static final Map<TaxiServer, BookerService> sByServer = Collections.synchronizedMap(new WeakHashMap<>());

    /** Offer replies (0 = not answered yet). */
    public static final int OFFER_ACCEPTED = 1;
    public static final int OFFER_TIMEOUT = 2;
    public static final int OFFER_DECLINED = 10;

    static final int STATUS_ACTIVE = 0x10000;
    /** Straight-line speed for a route's duration (30 km/h). */
    static final double CITY_SPEED = 30 / 3.6;

    private TaxiServer mServer;
    /** Drivers' pictures (PNG) by the driver's user id. */
    private final Map<Integer, byte[]> mAvatars = new HashMap<>();

    public static BookerService of(TaxiServer s) {
        return sByServer.get(s);
    }

    public void register(TaxiServer s) {
        mServer = s;
        sByServer.put(s, this);
        on(s, "book", this::book);
        on(s, "offer", r -> {
            JSONObject job = checked(r);
            int timeout = r.data.optInt("timeout") > 0 ? r.data.optInt("timeout") : 60;
            job.put("company_id", r.data.optInt("company_id")).put("offer", new JSONObject().put("reply", 0)
                    .put("vehicle_id", r.data.optInt("vehicle_id")).put("deadline", System.currentTimeMillis() + timeout * 1000L));
            return store(r.client(), job);
        });
        on(s, "offer_state", r -> {
            JSONObject job = job(r, false), offer = job.getJSONObject("offer");
            if (offer.optInt("reply") == 0 && System.currentTimeMillis() > offer.optLong("deadline")) {
                settleOffer(job, OFFER_TIMEOUT);
            }
            return new JSONObject().put("reply", offer.optInt("reply"));
        });
        on(s, "cancel", r -> {
            JSONObject job = job(r, true);
            job.getJSONObject("state").put("status", 0x20000);
            closeTime(job);
            return id(job);
        });
        on(s, "route", r -> {
            // A new destination: the route is drawn again from the pickup.
            JSONObject job = job(r, true), given = r.data.getJSONObject("route"), route = job.getJSONObject("route");
            JSONObject from = route.getJSONObject("from"), to = given.getJSONObject("to");
            int distance = (int) Math.round(distance(from, to));
            route.put("to", to).put("to_text", given.optString("to_text")).put("distance", distance)
                    .put("duration", (int) Math.round(distance / CITY_SPEED))
                    .put("points", new JSONArray().put(micro(from, "lat")).put(micro(from, "lon")).put(micro(to, "lat")).put(micro(to, "lon")));
            return id(job);
        });
        on(s, "rating", r -> {
            JSONObject rating = job(r, false).optJSONObject("rating");
            return rating != null ? rating : new JSONObject().put("rating", 0).put("comment", "");
        });
        on(s, "rate", r -> {
            JSONObject job = job(r, false);
            job.put("rating", new JSONObject().put("rating", r.data.optInt("rating")).put("comment", r.data.optString("comment")));
            return id(job);
        });
        on(s, "driver", r -> new JSONObject(vehicle(job(r, false)).getJSONObject("driver").toString()));
        on(s, "avatar_hash", r -> new JSONObject().put("hash", avatarHash(vehicle(job(r, false)).getInt("uid"))));
        on(s, "avatar", r -> new JSONObject().put("image", Base64.getEncoder().encodeToString(avatar(r.data.optInt("uid")))));
        // The picture itself (PNG bytes) by its hash, as the receipt dialog loads it.
        on(s, "avatar_image", r -> {
            for (int uid : mAvatars.keySet()) {
                if (avatarHash(uid).equals(r.data.optString("hash"))) {
                    return avatar(uid);
                }
            }
            throw fail(404, "no such picture");
        });
        on(s, "receipt", r -> receipt(job(r, false)));
        on(s, "email_receipt", r -> {
            String email = mServer.clients.get(r.client()).optString("email");
            list(job(r, false), "receipt_emails").put(email);
            return new JSONObject().put("email", email);
        });
        on(s, "tracker_token", r -> {
            JSONObject job = job(r, false);
            job.put("tracker_token", job.optString("tracker_token", UUID.randomUUID().toString()));
            return new JSONObject().put("token", job.getString("tracker_token"));
        });
    }

    private void on(TaxiServer s, String method, TaxiServer.Handler h) {
        s.on("Booker", method, r -> {
            synchronized (this) {
                return h.handle(r);
            }
        });
    }

    /** The dispatcher's control: the driver of the offered vehicle answers (OFFER_ACCEPTED, OFFER_DECLINED, OFFER_TIMEOUT, ...). */
    public synchronized void answerOffer(long jobId, int reply) throws JSONException {
        settleOffer(mServer.jobs.get(jobId), reply);
    }

    public synchronized void setDriverAvatar(int uid, byte[] png) {
        mAvatars.put(uid, png);
    }

    private byte[] avatar(int uid) throws TaxiServer.Failure {
        if (!mAvatars.containsKey(uid)) {
            throw fail(404, "no picture of this driver");
        }
        return mAvatars.get(uid);
    }

    private String avatarHash(int uid) throws Exception {
        byte[] png = mAvatars.get(uid);
        return png == null ? "" : String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(png)));
    }

    /** Status 400 for a booker error code, else the code itself. */
    private static TaxiServer.Failure fail(int code, String message) {
        return new TaxiServer.Failure(code > 999 ? 400 : code, code, message);
    }

    private static JSONObject id(JSONObject job) throws JSONException {
        return new JSONObject().put("id", job.getLong("id"));
    }

    /** The array under key in o, made when missing. */
    private static JSONArray list(JSONObject o, String key) throws JSONException {
        if (o.optJSONArray(key) == null) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }

    /** The value at the path of keys and indexes under o, or null. */
    private static Object at(Object o, Object... path) {
        for (Object key : path) {
            o = o instanceof JSONObject ? ((JSONObject) o).opt((String) key) : o instanceof JSONArray ? ((JSONArray) o).opt((Integer) key) : null;
        }
        return o;
    }

    private static JSONObject instruction(JSONObject job, int rider, int i) {
        return (JSONObject) at(job, "extra", "tags", "clients", rider, "pay_info", "instructions", i);
    }

    /**
     * The request's job once it passed the booker's checks: refused without a pickup (0x10000), when the client's
     * phone is not verified (0xe0000), and for a bill (instruction type 10) to an account missing a field the account
     * requires (0xd0000 | 1 cost code, 2 project, 3 reference).
     */
    private JSONObject checked(TaxiServer.Request r) throws Exception {
        JSONObject job = r.data.getJSONObject("job"), client = mServer.clients.get(r.client());
        JSONObject from = (JSONObject) at(job, "route", "from");
        if (from == null || job.getJSONObject("route").optString("from_text").isEmpty() || (from.optDouble("lat") == 0 && from.optDouble("lon") == 0)) {
            throw fail(0x10000, "the job has no pickup");
        }
        if (!client.optBoolean("phone_verified")) {
            throw fail(0xe0000, "the phone number is not verified");
        }
        JSONArray accounts = client.optJSONArray("accounts");
        String[] fields = { "cost_code", "project", "reference" };
        for (int i = 0; at(job, "extra", "tags", "clients", i) != null; i++) {
            for (int j = 0; instruction(job, i, j) != null; j++) {
                JSONObject in = instruction(job, i, j), data = in.optJSONObject("data");
                for (int k = 0; in.optInt("type") == 10 && data != null && accounts != null && k < accounts.length(); k++) {
                    JSONObject a = accounts.getJSONObject(k);
                    for (int f = 0; a.optInt("id") == data.optInt("account_id") && f < fields.length; f++) {
                        Object value = at(job, "extra", "tags", "acc_extra", fields[f]);
                        if (a.optBoolean("requires_" + fields[f]) && (value == null || "".equals(value) || "null".equals(value.toString()))) {
                            throw fail(0xd0000 | (f + 1), "the account requires " + fields[f]);
                        }
                    }
                }
            }
        }
        return job;
    }

    /** Stores the job for the client, active and unassigned. */
    private JSONObject store(long clientId, JSONObject job) throws JSONException {
        long id = mServer.nextId();
        job.put("id", id).put("client_id", clientId)
                .put("state", new JSONObject().put("status", STATUS_ACTIVE).put("state", 0).put("assigned_vehicle", 0));
        mServer.jobs.put(id, job);
        return id(job);
    }

    private Object book(TaxiServer.Request r) throws Exception {
        long clientId = r.client();
        JSONObject job = checked(r);
        for (JSONObject ride : mServer.jobs.values()) {
            // Joining an open shared ride of another client (both ends within 1 km) waits for its riders to verify the new one.
            if (r.data.optJSONObject("share") != null && ride.optLong("client_id") != clientId && ride.optJSONObject("share") != null
                    && isOpen(ride) && distance((JSONObject) at(job, "route", "from"), (JSONObject) at(ride, "route", "from")) < 1000
                    && distance((JSONObject) at(job, "route", "to"), (JSONObject) at(ride, "route", "to")) < 1000) {
                JSONObject ticket = new JSONObject().put("job_id", ride.getLong("id")).put("client_id", clientId).put("state", "verification");
                list(ride, "share_requests").put(ticket);
                return id(ride).put("ticket", ticket).put("job", ride);
            }
        }
        for (String key : new String[] { "share", "card", "notify" }) {
            if (r.data.has(key)) {
                job.put(key, r.data.get(key));
            }
        }
        return store(clientId, job);
    }

    /** An accepted offer assigns the vehicle to the job; any other answer ends the job (0x40000, not taken). */
    private static void settleOffer(JSONObject job, int reply) throws JSONException {
        JSONObject offer = job.getJSONObject("offer").put("reply", reply);
        if (reply == OFFER_ACCEPTED) {
            job.getJSONObject("state").put("assigned_vehicle", offer.getInt("vehicle_id"));
        } else {
            job.getJSONObject("state").put("status", 0x40000);
            closeTime(job);
        }
    }

    private static void closeTime(JSONObject job) throws JSONException {
        job.put("state_times", job.optJSONObject("state_times") == null ? new JSONObject() : job.getJSONObject("state_times"));
        job.getJSONObject("state_times").put("closed", System.currentTimeMillis());
    }

    /** The signed-in client's job named by "id": 404 for an unknown job or another client's, 409 if it must be open and is not. */
    private JSONObject job(TaxiServer.Request r, boolean open) throws Exception {
        JSONObject job = mServer.jobs.get(r.data.optLong("id"));
        if (job == null || job.optLong("client_id") != r.client()) {
            throw fail(404, "no such job");
        }
        if (open && !isOpen(job)) {
            throw fail(409, "the job is not open");
        }
        return job;
    }

    private static boolean isOpen(JSONObject job) throws JSONException {
        return (job.getJSONObject("state").optInt("status") & STATUS_ACTIVE) != 0;
    }

    private static int micro(JSONObject point, String key) {
        return (int) Math.round(point.optDouble(key) * 1E6);
    }

    /** Great-circle metres between two {"lat","lon"}. */
    static double distance(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(a.optDouble("lat")), lat2 = Math.toRadians(b.optDouble("lat"));
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.optDouble("lon") - a.optDouble("lon"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The vehicle assigned to the job, with its driver; 404 while none is. */
    private JSONObject vehicle(JSONObject job) throws Exception {
        int vehicleId = job.getJSONObject("state").optInt("assigned_vehicle");
        JSONObject info = vehicleId == 0 ? null : LiveService.of(mServer).info(vehicleId);
        if (info == null) {
            throw fail(404, "no driver for this job");
        }
        return info;
    }

    private static JSONObject item(String name, String key, Object value) throws JSONException {
        return new JSONObject().put("name", name).put(key, value);
    }

    /** The fare by the tariff from the job's route, charged to the first rider's last payment instruction (cash when none). */
    private static JSONObject receipt(JSONObject job) throws JSONException {
        JSONObject route = job.getJSONObject("route"), to = route.optJSONObject("to");
        // Without the app's distance, the straight line between the ends at the city speed.
        double metres = route.optInt("distance") > 0 || to == null || to.optDouble("lat") == 0 ? route.optInt("distance")
                : distance(route.getJSONObject("from"), to);
        long km = Math.round(metres / 100.0);
        long min = Math.round((route.optInt("duration") > 0 ? route.optInt("duration") : metres / CITY_SPEED) / 60.0);
        long distance = 1500 * km / 10, time = 300 * min; // the tariff in thousandths: 3.00 start, 1.50/km, 0.30/min
        String payment = "Cash";
        for (int i = 0; instruction(job, 0, i) != null; i++) {
            int type = instruction(job, 0, i).optInt("type");
            payment = type == 10 ? "Bill" : type == 20 ? "Card" : type == 30 ? "Voucher" : type == 31 ? "E-ticket" : "Cash";
        }
        JSONArray comps = new JSONArray().put(item("Start", "amount", 3000)).put(item("Distance", "amount", distance))
                .put(item("Time", "amount", time));
        JSONArray details = new JSONArray().put(item("Distance", "value", km / 10 + "." + km % 10 + " km"))
                .put(item("Duration", "value", min + " min"));
        return new JSONObject().put("fare", new JSONObject().put("currency", "USD").put("comps", comps)).put("details", details)
                .put("charges", new JSONArray().put(item(payment, "amount", 3000 + distance + time)));
    }
}
