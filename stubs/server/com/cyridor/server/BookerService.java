/*
 * Stand-in for the server's booker service (/TaxiServer/Booker), part of the TaxiServer stand-in:
 * checks and stores bookings as the signed-in client's jobs (refusing them with the booker error
 * codes the app knows), offers a job to one vehicle (the driver's answer is given by the control
 * answerOffer, as a dispatcher would, or the offer times out), cancels, changes a job's route, and
 * answers a job's rating, driver, driver picture, fare receipt, e-mailed receipt and tracker token.
 * In memory only: the jobs live in TaxiServer.jobs.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BookerService {
    private static final Map<TaxiServer, BookerService> sByServer = new WeakHashMap<>();

    /** Booker error codes (upper bits; the app reads code & 0xfff0000). */
    public static final int ERR_INCOMPLETE_JOB = 0x10000;
    public static final int ERR_TOO_SHORT_NOTICE = 0x40000;
    public static final int ERR_TOO_LONG_NOTICE = 0x50000;
    public static final int ERR_ROUTE_TOO_LONG = 0x60000;
    /** An account field the billed account requires is missing; low bits: 1 cost code, 2 project, 3 reference. */
    public static final int ERR_ACCOUNT_FIELD = 0xd0000;
    /** The client's phone number is not verified. */
    public static final int ERR_PHONE_NOT_VERIFIED = 0xe0000;

    /** Offer replies (TextResUtils' offer replies; 1 = accepted, 0 = not answered yet). */
    public static final int OFFER_PENDING = 0;
    public static final int OFFER_ACCEPTED = 1;
    public static final int OFFER_TIMEOUT = 2;
    public static final int OFFER_DECLINED = 10;

    static final int STATUS_ACTIVE = 0x10000;
    static final int STATUS_CANCELED_BY_CLIENT = 0x20000;
    static final int STATUS_NOT_TAKEN = 0x40000;
    static final long MIN_NOTICE_MS = 10 * 60 * 1000L;
    static final long MAX_NOTICE_MS = 30L * 24 * 3600 * 1000;
    static final int MAX_ROUTE_M = 300000;
    static final int DEFAULT_OFFER_TIMEOUT_S = 60;
    /** Straight-line speed for a route's duration (30 km/h), and the tariff in thousandths. */
    static final double CITY_SPEED = 30 / 3.6;
    static final long FARE_START = 3000, FARE_PER_KM = 1500, FARE_PER_MIN = 300;
    static final String CURRENCY = "USD";

    private TaxiServer mServer;
    /** Drivers' pictures (PNG) by the driver's user id. */
    private final Map<Integer, byte[]> mAvatars = new HashMap<>();

    public static BookerService of(TaxiServer s) {
        synchronized (sByServer) {
            return sByServer.get(s);
        }
    }

    public void register(TaxiServer s) {
        mServer = s;
        synchronized (sByServer) {
            sByServer.put(s, this);
        }
        s.on("Booker", "book", SessionService.json(this::book));
        s.on("Booker", "offer", SessionService.json(this::offer));
        s.on("Booker", "offer_state", SessionService.json(this::offerState));
        s.on("Booker", "cancel", SessionService.json(this::cancel));
        s.on("Booker", "route", SessionService.json(this::route));
        s.on("Booker", "rating", SessionService.json(r -> {
            JSONObject rating = job(r).optJSONObject("rating");
            return rating != null ? rating : new JSONObject().put("rating", 0).put("comment", "");
        }));
        s.on("Booker", "driver", SessionService.json(r -> new JSONObject(vehicle(job(r)).getJSONObject("driver").toString())));
        s.on("Booker", "avatar_hash", SessionService.json(r -> new JSONObject().put("hash", avatarHash(vehicle(job(r)).getInt("uid")))));
        s.on("Booker", "avatar", SessionService.json(this::avatar));
        s.on("Booker", "avatar_image", SessionService.json(this::avatarImage));
        s.on("Booker", "receipt", SessionService.json(r -> receipt(job(r))));
        s.on("Booker", "email_receipt", SessionService.json(this::emailReceipt));
        s.on("Booker", "tracker_token", SessionService.json(this::trackerToken));
    }

    /** The dispatcher's control: the driver of the offered vehicle answers (OFFER_ACCEPTED, OFFER_DECLINED, OFFER_TIMEOUT, ...). */
    public synchronized void answerOffer(long jobId, int reply) throws JSONException {
        settleOffer(mServer.jobs.get(jobId), reply);
    }

    /** The driver with this user id gets a picture. */
    public synchronized void setDriverAvatar(int uid, byte[] png) {
        mAvatars.put(uid, png);
    }

    /** The checks a job must pass, in the order a booker makes them. */
    private void check(JSONObject client, JSONObject job) throws JSONException, TaxiServer.Failure {
        JSONObject route = job.optJSONObject("route");
        JSONObject from = route == null ? null : route.optJSONObject("from");
        if (from == null || route.optString("from_text").isEmpty() || (from.optDouble("lat") == 0 && from.optDouble("lon") == 0)) {
            throw refuse(ERR_INCOMPLETE_JOB, "the job has no pickup");
        }
        if (!client.optBoolean("phone_verified")) {
            throw refuse(ERR_PHONE_NOT_VERIFIED, "the phone number is not verified");
        }
        long when = job.optLong("scheduled_when");
        if (when != 0 && when < System.currentTimeMillis() + MIN_NOTICE_MS) {
            throw refuse(ERR_TOO_SHORT_NOTICE, "too short notice");
        }
        if (when > System.currentTimeMillis() + MAX_NOTICE_MS) {
            throw refuse(ERR_TOO_LONG_NOTICE, "too long notice");
        }
        if (route.optInt("distance") > MAX_ROUTE_M) {
            throw refuse(ERR_ROUTE_TOO_LONG, "the route is too long");
        }
        JSONObject tags = job.optJSONObject("extra") == null ? null : job.getJSONObject("extra").optJSONObject("tags");
        JSONArray riders = tags == null ? null : tags.optJSONArray("clients");
        JSONObject accExtra = tags == null ? null : tags.optJSONObject("acc_extra");
        for (int i = 0; riders != null && i < riders.length(); i++) {
            JSONObject payInfo = riders.getJSONObject(i).optJSONObject("pay_info");
            JSONArray instructions = payInfo == null ? null : payInfo.optJSONArray("instructions");
            for (int j = 0; instructions != null && j < instructions.length(); j++) {
                JSONObject in = instructions.getJSONObject(j);
                if (in.optInt("type") == 10 && in.optJSONObject("data") != null) {
                    checkAccount(client, in.getJSONObject("data").optInt("account_id"), accExtra);
                }
            }
        }
    }

    private void checkAccount(JSONObject client, int accountId, JSONObject accExtra) throws TaxiServer.Failure {
        JSONArray accounts = client.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            if (a.optInt("id") != accountId) {
                continue;
            }
            String[] fields = { "cost_code", "project", "reference" };
            for (int f = 0; f < fields.length; f++) {
                String value = accExtra == null ? "" : accExtra.optString(fields[f]);
                if (a.optBoolean("requires_" + fields[f]) && (value.isEmpty() || "null".equals(value))) {
                    throw refuse(ERR_ACCOUNT_FIELD | (f + 1), "the account requires " + fields[f]);
                }
            }
            return;
        }
        throw new TaxiServer.Failure(400, 400, "not an account of this client: " + accountId);
    }

    private static TaxiServer.Failure refuse(int code, String message) {
        return new TaxiServer.Failure(400, code, message);
    }

    /** Stores the job for the client: id, client and an active, unassigned state. */
    private JSONObject store(long clientId, JSONObject job) throws JSONException {
        long id = mServer.nextId();
        job.put("id", id).put("client_id", clientId)
                .put("state", new JSONObject().put("status", STATUS_ACTIVE).put("state", 0).put("assigned_vehicle", 0));
        mServer.jobs.put(id, job);
        return job;
    }

    private synchronized Object book(TaxiServer.Request r) throws Exception {
        long clientId = r.client();
        JSONObject job = r.data.getJSONObject("job");
        check(mServer.clients.get(clientId), job);
        for (String key : new String[] { "share", "card", "notify" }) {
            if (r.data.has(key)) {
                job.put(key, r.data.get(key));
            }
        }
        JSONObject share = r.data.optJSONObject("share");
        if (share != null) {
            JSONObject ride = sharedRide(clientId, job);
            if (ride != null) {
                // Joining another client's shared ride waits for its riders to verify the new one.
                JSONObject ticket = new JSONObject().put("job_id", ride.getLong("id")).put("client_id", clientId)
                        .put("state", "verification");
                if (ride.optJSONArray("share_requests") == null) {
                    ride.put("share_requests", new JSONArray());
                }
                ride.getJSONArray("share_requests").put(ticket);
                return new JSONObject().put("id", ride.getLong("id")).put("ticket", ticket).put("job", ride);
            }
        }
        return new JSONObject().put("id", store(clientId, job).getLong("id"));
    }

    /** An open shared ride of another client whose pickup and destination are both within 1 km of the job's. */
    private JSONObject sharedRide(long clientId, JSONObject job) throws JSONException {
        JSONObject route = job.getJSONObject("route");
        for (JSONObject other : mServer.jobs.values()) {
            if (other.optLong("client_id") == clientId || other.optJSONObject("share") == null
                    || (other.getJSONObject("state").optInt("status") & STATUS_ACTIVE) == 0) {
                continue;
            }
            JSONObject otherRoute = other.getJSONObject("route");
            if (distance(route.getJSONObject("from"), otherRoute.getJSONObject("from")) < 1000
                    && distance(route.getJSONObject("to"), otherRoute.getJSONObject("to")) < 1000) {
                return other;
            }
        }
        return null;
    }

    private synchronized Object offer(TaxiServer.Request r) throws Exception {
        long clientId = r.client();
        JSONObject job = r.data.getJSONObject("job");
        check(mServer.clients.get(clientId), job);
        int timeout = r.data.optInt("timeout") > 0 ? r.data.optInt("timeout") : DEFAULT_OFFER_TIMEOUT_S;
        job.put("company_id", r.data.optInt("company_id"));
        job.put("offer", new JSONObject().put("vehicle_id", r.data.optInt("vehicle_id"))
                .put("deadline", System.currentTimeMillis() + timeout * 1000L).put("reply", OFFER_PENDING));
        return new JSONObject().put("id", store(clientId, job).getLong("id"));
    }

    private synchronized Object offerState(TaxiServer.Request r) throws Exception {
        JSONObject offer = job(r).optJSONObject("offer");
        if (offer == null) {
            throw new TaxiServer.Failure(404, 404, "no offer for this job");
        }
        if (offer.optInt("reply") == OFFER_PENDING && System.currentTimeMillis() > offer.optLong("deadline")) {
            settleOffer(job(r), OFFER_TIMEOUT);
        }
        return new JSONObject().put("reply", offer.optInt("reply"));
    }

    /** An accepted offer assigns the vehicle to the job; any other answer ends the job. */
    private void settleOffer(JSONObject job, int reply) throws JSONException {
        JSONObject offer = job.getJSONObject("offer");
        offer.put("reply", reply);
        JSONObject state = job.getJSONObject("state");
        if (reply == OFFER_ACCEPTED) {
            state.put("assigned_vehicle", offer.getInt("vehicle_id"));
        } else {
            state.put("status", STATUS_NOT_TAKEN);
            closeTime(job);
        }
    }

    private static void closeTime(JSONObject job) throws JSONException {
        if (job.optJSONObject("state_times") == null) {
            job.put("state_times", new JSONObject());
        }
        job.getJSONObject("state_times").put("closed", System.currentTimeMillis());
    }

    /** The signed-in client's job named by "id"; 404 for an unknown job or another client's. */
    private JSONObject job(TaxiServer.Request r) throws TaxiServer.Failure {
        JSONObject job = mServer.jobs.get(r.data.optLong("id"));
        if (job == null || job.optLong("client_id") != r.client()) {
            throw new TaxiServer.Failure(404, 404, "no such job");
        }
        return job;
    }

    private static boolean isOpen(JSONObject job) throws JSONException {
        return (job.getJSONObject("state").optInt("status") & STATUS_ACTIVE) != 0;
    }

    private synchronized Object cancel(TaxiServer.Request r) throws Exception {
        JSONObject job = job(r);
        if (!isOpen(job)) {
            throw new TaxiServer.Failure(409, 409, "the job is not open");
        }
        job.getJSONObject("state").put("status", STATUS_CANCELED_BY_CLIENT);
        closeTime(job);
        return new JSONObject().put("id", job.getLong("id"));
    }

    /** A new destination for an open job: the route is drawn again from its pickup. */
    private synchronized Object route(TaxiServer.Request r) throws Exception {
        JSONObject job = job(r);
        if (!isOpen(job)) {
            throw new TaxiServer.Failure(409, 409, "the job is not open");
        }
        JSONObject given = r.data.getJSONObject("route");
        JSONObject route = job.getJSONObject("route");
        JSONObject from = route.getJSONObject("from");
        JSONObject to = given.getJSONObject("to");
        int distance = (int) Math.round(distance(from, to));
        route.put("to", to).put("to_text", given.optString("to_text")).put("distance", distance)
                .put("duration", (int) Math.round(distance / CITY_SPEED))
                .put("points", new JSONArray().put(micro(from, "lat")).put(micro(from, "lon")).put(micro(to, "lat")).put(micro(to, "lon")));
        return new JSONObject().put("id", job.getLong("id"));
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
            throw new TaxiServer.Failure(404, 404, "no driver for this job");
        }
        return info;
    }

    private synchronized String avatarHash(int uid) throws Exception {
        byte[] png = mAvatars.get(uid);
        if (png == null) {
            return "";
        }
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(png)));
    }

    private synchronized Object avatar(TaxiServer.Request r) throws Exception {
        byte[] png = mAvatars.get(r.data.optInt("uid"));
        if (png == null) {
            throw new TaxiServer.Failure(404, 404, "no picture of this driver");
        }
        return new JSONObject().put("image", Base64.getEncoder().encodeToString(png));
    }

    /** The picture itself (PNG bytes) by its hash, as the receipt dialog loads it. */
    private synchronized Object avatarImage(TaxiServer.Request r) throws Exception {
        for (Map.Entry<Integer, byte[]> e : mAvatars.entrySet()) {
            if (avatarHash(e.getKey()).equals(r.data.optString("hash"))) {
                return e.getValue();
            }
        }
        throw new TaxiServer.Failure(404, 404, "no such picture");
    }

    /** The fare by the tariff from the job's route, and how the client's instructions pay it. */
    private JSONObject receipt(JSONObject job) throws JSONException {
        JSONObject route = job.getJSONObject("route");
        JSONObject to = route.optJSONObject("to");
        // Without the app's distance, the straight line between the ends at the city speed.
        double metres = route.optInt("distance") > 0 || to == null || to.optDouble("lat") == 0 ? route.optInt("distance")
                : distance(route.getJSONObject("from"), to);
        long km = Math.round(metres / 100.0);
        long min = Math.round((route.optInt("duration") > 0 ? route.optInt("duration") : metres / CITY_SPEED) / 60.0);
        long distance = FARE_PER_KM * km / 10;
        long time = FARE_PER_MIN * min;
        JSONArray comps = new JSONArray()
                .put(new JSONObject().put("name", "Start").put("amount", FARE_START))
                .put(new JSONObject().put("name", "Distance").put("amount", distance))
                .put(new JSONObject().put("name", "Time").put("amount", time));
        JSONArray details = new JSONArray()
                .put(new JSONObject().put("name", "Distance").put("value", km / 10 + "." + km % 10 + " km"))
                .put(new JSONObject().put("name", "Duration").put("value", min + " min"));
        JSONArray charges = new JSONArray()
                .put(new JSONObject().put("name", payment(job)).put("amount", FARE_START + distance + time));
        return new JSONObject().put("fare", new JSONObject().put("currency", CURRENCY).put("comps", comps))
                .put("details", details).put("charges", charges);
    }

    /** The name of the job's last payment instruction (cash when none). */
    private static String payment(JSONObject job) {
        String name = "Cash";
        JSONObject tags = job.optJSONObject("extra") == null ? null : job.optJSONObject("extra").optJSONObject("tags");
        JSONArray riders = tags == null ? null : tags.optJSONArray("clients");
        JSONObject payInfo = riders == null || riders.length() == 0 ? null : riders.optJSONObject(0).optJSONObject("pay_info");
        JSONArray instructions = payInfo == null ? null : payInfo.optJSONArray("instructions");
        for (int i = 0; instructions != null && i < instructions.length(); i++) {
            switch (instructions.optJSONObject(i).optInt("type")) {
                case 10: name = "Bill"; break;
                case 20: name = "Card"; break;
                case 30: name = "Voucher"; break;
                case 31: name = "E-ticket"; break;
                default: name = "Cash";
            }
        }
        return name;
    }

    private synchronized Object emailReceipt(TaxiServer.Request r) throws Exception {
        JSONObject job = job(r);
        String email = mServer.clients.get(r.client()).optString("email");
        if (email.isEmpty()) {
            throw new TaxiServer.Failure(409, 409, "the client has no e-mail address");
        }
        if (job.optJSONArray("receipt_emails") == null) {
            job.put("receipt_emails", new JSONArray());
        }
        job.getJSONArray("receipt_emails").put(email);
        return new JSONObject().put("email", email);
    }

    private synchronized Object trackerToken(TaxiServer.Request r) throws Exception {
        JSONObject job = job(r);
        if (!job.has("tracker_token")) {
            job.put("tracker_token", UUID.randomUUID().toString());
        }
        return new JSONObject().put("token", job.getString("tracker_token"));
    }
}
