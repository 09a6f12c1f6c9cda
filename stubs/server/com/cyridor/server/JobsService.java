/*
 * Stand-in for the server's jobs service (/TaxiServer/Jobs): the signed-in client's jobs with their
 * estimated pickup times, and one job followed with its vehicle's position. It dispatches nothing
 * itself: tests (or the launcher) move jobs and vehicles with the dispatcher control below.
 */
package com.cyridor.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class JobsService {
    static final int ACTIVE = 0x10000;
    private static final Map<TaxiServer, JobsService> sByServer = new WeakHashMap<>();

    private TaxiServer mServer;

    /** The dispatcher control of the given server. */
    public static synchronized JobsService of(TaxiServer s) {
        return sByServer.get(s);
    }

    public void register(TaxiServer s) {
        mServer = s;
        synchronized (JobsService.class) {
            sByServer.put(s, this);
        }
        s.on("Jobs", "get_jobs", this::getJobs);
        s.on("Jobs", "track_job", this::trackJob);
    }

    private LiveService live() {
        return LiveService.of(mServer);
    }

    private static JSONObject state(JSONObject job) throws JSONException {
        return job.getJSONObject("state");
    }

    /** The vehicle on its way to or with the client, or 0. */
    private static int workingVehicle(JSONObject job) throws JSONException {
        return (state(job).optInt("status") & ACTIVE) != 0 ? state(job).optInt("assigned_vehicle") : 0;
    }

    /** {"job","estimated_when","tz_offset"}: a vehicle on its way arrives after its distance at city speed. */
    private JSONObject entry(JSONObject job) throws JSONException {
        long now = System.currentTimeMillis();
        long when = job.optLong("scheduled_when");
        JSONObject pos = live().position(workingVehicle(job));
        JSONObject from = job.getJSONObject("route").optJSONObject("from");
        if (pos != null && from != null && state(job).optInt("state") < 3) {
            when = Math.max(when, now + (long) (BookerService.distance(pos, from) / BookerService.CITY_SPEED * 1000));
        }
        JSONObject copy = new JSONObject(job.toString());
        copy.remove("client_id");
        return new JSONObject().put("job", copy).put("estimated_when", when)
                .put("tz_offset", TimeZone.getDefault().getOffset(now) / 60000);
    }

    /** The client's jobs by id, with the vehicles assigned to them and their companies. */
    synchronized Object getJobs(TaxiServer.Request r) throws Exception {
        long client = r.client();
        JSONArray jobs = new JSONArray();
        JSONArray vehicles = new JSONArray();
        JSONArray companies = new JSONArray();
        for (JSONObject job : new TreeMap<>(mServer.jobs).values()) {
            if (job.optLong("client_id") == client) {
                jobs.put(entry(job));
                JSONObject v = live().info(state(job).optInt("assigned_vehicle"));
                if (v != null) {
                    vehicles.put(v);
                    companies.put(live().companies.get(v.getInt("company_id")));
                }
            }
        }
        return new JSONObject().put("jobs", jobs).put("vehicles", vehicles).put("companies", companies);
    }

    /** One of the client's jobs with its vehicle, the vehicle's company and, while on the job, its position. */
    synchronized Object trackJob(TaxiServer.Request r) throws Exception {
        JSONObject job = mServer.jobs.get(r.data.optLong("job_id"));
        if (job == null || job.optLong("client_id") != r.client()) {
            throw new TaxiServer.Failure(404, 404, "no such job");
        }
        JSONObject reply = entry(job);
        JSONObject v = live().info(state(job).optInt("assigned_vehicle"));
        if (v != null) {
            reply.put("vehicles", new JSONArray().put(v)).put("companies", new JSONArray().put(live().companies.get(v.getInt("company_id"))));
        }
        return reply.putOpt("location", live().position(workingVehicle(job)));
    }

    private void set(long jobId, int status, int state, String time) throws JSONException {
        JSONObject job = mServer.jobs.get(jobId);
        if (job == null) {
            throw new IllegalArgumentException("no job " + jobId);
        }
        state(job).put("status", status).put("state", state);
        job.getJSONObject("state_times").put(time, System.currentTimeMillis());
    }

    // Dispatcher control

    /** The vehicle (by its vehicle id) takes the job: assigned and on its way (state 1). */
    public synchronized void accept(long jobId, int vehicleId) throws JSONException {
        JSONObject v = live().info(vehicleId);
        if (v == null) {
            throw new IllegalArgumentException("no vehicle " + vehicleId);
        }
        set(jobId, ACTIVE, 1, "started");
        JSONObject job = mServer.jobs.get(jobId);
        job.put("company_id", v.getInt("company_id"));
        state(job).put("assigned_vehicle", vehicleId);
    }

    public synchronized void pickUp(long jobId) throws JSONException {
        set(jobId, ACTIVE, 3, "picked_up");
    }

    public synchronized void close(long jobId) throws JSONException {
        set(jobId, 0, 4, "closed");
    }

    public synchronized void cancel(long jobId) throws JSONException {
        set(jobId, 0x20000, state(mServer.jobs.get(jobId)).optInt("state"), "closed");
    }

    public void moveVehicle(int vehicleId, double lat, double lon) throws JSONException {
        live().move(vehicleId, lat, lon);
    }
}
