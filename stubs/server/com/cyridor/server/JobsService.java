/*
 * Stand-in for the server's jobs service (/TaxiServer/Jobs): the signed-in client's jobs from the
 * server's job store with their estimated pickup times, and one job followed with its vehicle's
 * position. It dispatches nothing by itself: a test (or the launcher) moves a job through its
 * states with the dispatcher control below (accept with a vehicle, pick up, close, cancel) and
 * moves vehicles.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class JobsService {
    static final int ACTIVE = 0x10000;
    static final int CANCELED = 0x20000;
    /** Metres per second a taxi is assumed to drive towards the pickup (30 km/h). */
    static final double SPEED = 30 / 3.6;
    private static final Map<TaxiServer, JobsService> sByServer = new WeakHashMap<>();

    private TaxiServer mServer;

    /** A handler whose JSON slips answer 400. */
    interface JsonHandler {
        Object handle(TaxiServer.Request r) throws TaxiServer.Failure, JSONException;
    }

    static TaxiServer.Handler json(JsonHandler h) {
        return r -> {
            try {
                return h.handle(r);
            } catch (JSONException e) {
                throw new TaxiServer.Failure(400, 400, e.getMessage());
            }
        };
    }

    /** The dispatcher control of the given server. */
    public static JobsService of(TaxiServer s) {
        synchronized (sByServer) {
            return sByServer.get(s);
        }
    }

    public void register(TaxiServer s) {
        mServer = s;
        synchronized (sByServer) {
            sByServer.put(s, this);
        }
        s.on("Jobs", "get_jobs", json(this::getJobs));
        s.on("Jobs", "get_job_times", json(this::getJobTimes));
        s.on("Jobs", "track_job", json(this::trackJob));
    }

    private LiveService live() {
        return LiveService.of(mServer);
    }

    private List<JSONObject> clientJobs(long client) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject job : mServer.jobs.values()) {
            if (job.optLong("client_id") == client) {
                list.add(job);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
        return list;
    }

    private static JSONObject state(JSONObject job) throws JSONException {
        if (job.optJSONObject("state") == null) {
            job.put("state", new JSONObject().put("status", ACTIVE).put("state", 0).put("assigned_vehicle", 0));
        }
        return job.getJSONObject("state");
    }

    private static JSONObject times(JSONObject job) throws JSONException {
        if (job.optJSONObject("state_times") == null) {
            job.put("state_times", new JSONObject().put("picked_up", 0).put("started", 0).put("closed", 0));
        }
        return job.getJSONObject("state_times");
    }

    /** The vehicle on its way to the job's pickup, or 0. */
    private static int comingVehicle(JSONObject job) throws JSONException {
        JSONObject st = state(job);
        return (st.optInt("status") & ACTIVE) != 0 ? st.optInt("assigned_vehicle") : 0;
    }

    /** {"job","estimated_when","tz_offset"}: a vehicle on its way arrives after the distance at SPEED. */
    private JSONObject entry(JSONObject job) throws JSONException {
        long now = System.currentTimeMillis();
        long when = job.optLong("scheduled_when");
        JSONObject pos = live().position(comingVehicle(job));
        JSONObject from = job.optJSONObject("route") == null ? null : job.getJSONObject("route").optJSONObject("from");
        if (pos != null && from != null && state(job).optInt("state") < 3) {
            double metres = distance(pos.getDouble("lat"), pos.getDouble("lon"), from.optDouble("lat"), from.optDouble("lon"));
            when = Math.max(when, now + (long) (metres / SPEED * 1000));
        }
        JSONObject copy = new JSONObject(job.toString());
        copy.remove("client_id");
        return new JSONObject().put("job", copy).put("estimated_when", when)
                .put("tz_offset", TimeZone.getDefault().getOffset(now) / 60000);
    }

    synchronized Object getJobs(TaxiServer.Request r) throws TaxiServer.Failure, JSONException {
        JSONArray jobs = new JSONArray();
        JSONArray vehicles = new JSONArray();
        JSONArray companies = new JSONArray();
        for (JSONObject job : clientJobs(r.client())) {
            jobs.put(entry(job));
            JSONObject v = live().info(state(job).optInt("assigned_vehicle"));
            if (v != null) {
                vehicles.put(v);
                companies.put(live().companies.get(v.getInt("company_id")));
            }
        }
        return new JSONObject().put("jobs", jobs).put("vehicles", vehicles).put("companies", companies);
    }

    synchronized Object getJobTimes(TaxiServer.Request r) throws TaxiServer.Failure, JSONException {
        JSONArray times = new JSONArray();
        for (JSONObject job : clientJobs(r.client())) {
            if ((state(job).optInt("status") & ACTIVE) != 0) {
                times.put(new JSONObject().put("id", job.optLong("id")).put("estimated_when", entry(job).getLong("estimated_when")));
            }
        }
        return new JSONObject().put("times", times);
    }

    /** One of the client's jobs with its vehicle, the vehicle's company and, while on the job, its position. */
    synchronized Object trackJob(TaxiServer.Request r) throws TaxiServer.Failure, JSONException {
        JSONObject job = mServer.jobs.get(r.data.optLong("job_id"));
        if (job == null || job.optLong("client_id") != r.client()) {
            throw new TaxiServer.Failure(404, 404, "no such job");
        }
        JSONObject reply = entry(job);
        JSONObject v = live().info(state(job).optInt("assigned_vehicle"));
        if (v != null) {
            reply.put("vehicle", v).put("company", live().companies.get(v.getInt("company_id")));
        }
        JSONObject pos = live().position(comingVehicle(job));
        if (pos != null) {
            reply.put("location", pos);
        }
        return reply;
    }

    private JSONObject job(long jobId) {
        JSONObject job = mServer.jobs.get(jobId);
        if (job == null) {
            throw new IllegalArgumentException("no job " + jobId);
        }
        return job;
    }

    private void set(long jobId, int status, int state, String time) throws JSONException {
        JSONObject job = job(jobId);
        state(job).put("status", status).put("state", state);
        times(job).put(time, System.currentTimeMillis());
    }

    // Dispatcher control

    /** The vehicle (by its vehicle id) takes the job: it is assigned and on its way (state 1). */
    public synchronized void accept(long jobId, int vehicleId) throws JSONException {
        JSONObject v = live().info(vehicleId);
        if (v == null) {
            throw new IllegalArgumentException("no vehicle " + vehicleId);
        }
        JSONObject job = job(jobId);
        job.put("company_id", v.getInt("company_id"));
        state(job).put("assigned_vehicle", vehicleId);
        set(jobId, ACTIVE, 1, "started");
    }

    public synchronized void pickUp(long jobId) throws JSONException {
        set(jobId, ACTIVE, 3, "picked_up");
    }

    public synchronized void close(long jobId) throws JSONException {
        set(jobId, 0, 4, "closed");
    }

    public synchronized void cancel(long jobId) throws JSONException {
        set(jobId, CANCELED, state(job(jobId)).optInt("state"), "closed");
    }

    public void moveVehicle(int vehicleId, double lat, double lon) throws JSONException {
        live().move(vehicleId, lat, lon);
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
