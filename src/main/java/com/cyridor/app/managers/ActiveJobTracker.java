/*
 * Polls through a Handler on the main looper: mPoll sends a "track_job" request tagged with the
 * target id and schedules itself again every sInterval ms. restart stops that loop and starts it
 * again whenever the target or the listener set changes. handleSuccess drops replies whose tag is
 * not the current target, passes the reply on to MyJobsTracker, and compares the job and location
 * JSON text with what it saw last to decide which events fire. Company lookups fall back to the
 * LiveManager when the assigned-vehicle map has no entry.
 */
package com.cyridor.app.managers;

import android.os.Handler;
import android.os.Looper;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.live.LiveSource;
import com.cyridor.devicetracker.datatypes.CompanyInfo;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.web.JSONRequest;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Follows one job (the target) while someone listens: asks the server for the job and its
 * vehicle's position every few seconds, hands the job to the MyJobsTracker and the vehicle to its
 * assigned-vehicle map. Listeners hear event 1 when the job changed and event 2 when the vehicle's
 * position changed.
 */
public class ActiveJobTracker implements LiveSource, JSONResponseListener {

    public interface ActiveJobListener {
        void onActiveJobEvent(int type);
    }

    /**
     * The next request is scheduled as soon as one is sent, not when its reply comes, so a request
     * goes out every 3000 ms whether or not earlier ones have been answered.
     */
    static final long sInterval = 3000;

    private CyriDorAppBase mApp;
    /**
     * 0 means there is no target, and restart then never polls.
     */
    private long mTargetJobId = 0L;
    private ArrayList<VehicleLocation> mVehicleLocations = new ArrayList<VehicleLocation>();
    /**
     * null, so the first reply for a target always counts as a job change.
     */
    private String mJobJson;
    /**
     * Starts as the text used for "no location", so a first reply without a location fires no
     * event 2.
     */
    private String mLocationJson = "";
    private ArrayList<ActiveJobListener> mListeners = new ArrayList<ActiveJobListener>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            JSONObject data = new JSONObject();
            try {
                data.put("job_id", mTargetJobId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The tag is the target id boxed as a Long, which handleSuccess compares with the
            // current target.
            JSONRequest.get(MyJobsTracker.PATH, "track_job", data, mTargetJobId, ActiveJobTracker.this);
            mHandler.postDelayed(this, sInterval);
        }
    };

    ActiveJobTracker(CyriDorAppBase app) {
        mApp = app;
    }

    private MyJobsTracker jobs() {
        return mApp.getBookerManager().getMyJobsTracker();
    }

    public long getTargetJobId() {
        return mTargetJobId;
    }

    public void setTargetJobId(long jobId) {
        if (jobId != mTargetJobId) {
            mTargetJobId = jobId;
            // A new list rather than clear(), so a list handed out earlier by getVehicleLocations
            // keeps its contents.
            mVehicleLocations = new ArrayList<VehicleLocation>();
            mJobJson = null;
            mLocationJson = "";
            restart();
        }
    }

    public ArrayList<VehicleLocation> getVehicleLocations() {
        return mVehicleLocations;
    }

    public void subscribe(ActiveJobListener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
            restart();
        }
    }

    public void unsubscribe(ActiveJobListener l) {
        mListeners.remove(l);
        restart();
    }

    /** Polls only while there is a target and a listener. */
    private void restart() {
        // Removed first, so at most one mPoll is ever pending.
        mHandler.removeCallbacks(mPoll);
        if (mTargetJobId != 0L && !mListeners.isEmpty()) {
            // post rather than postDelayed, so the first request goes out at once.
            mHandler.post(mPoll);
        }
    }

    @Override
    public VehicleInfo getVehicleInfo(int companyId, int vehicleId) {
        return jobs().getAssignedVehicleInfoMap().get(companyId, vehicleId);
    }

    @Override
    public CompanyInfo getCompanyInfo(int companyId) {
        CompanyInfo c = jobs().getAssignedVehicleInfoMap().getCompany(companyId);
        return c != null ? c : mApp.getLiveManager().getCompanyInfo(companyId);
    }

    private void notifyListeners(int type) {
        // Iterates over a copy, so a listener may unsubscribe inside its callback without breaking
        // the loop.
        for (ActiveJobListener l : new ArrayList<ActiveJobListener>(mListeners)) {
            l.onActiveJobEvent(type);
        }
    }

    @Override
    public void handleSuccess(String method, Object tag, JSONObject reply) {
        // Rejects replies to requests made for an earlier target that arrive after setTargetJobId
        // changed it.
        if (!tag.equals(mTargetJobId)) {
            return;
        }
        jobs().getAssignedVehicleInfoMap().update(reply.optJSONArray("vehicles"), reply.optJSONArray("companies"));
        jobs().updateJob(reply);
        String job = reply.optJSONObject("job").toString();
        // Compared as JSON text, so any field change, or the same fields in a different order,
        // counts as a change.
        boolean jobChanged = !job.equals(mJobJson);
        mJobJson = job;

        JSONObject point = reply.optJSONObject("location");
        String location = point == null ? "" : point.toString();
        // A location that disappears also counts as moved; the list then becomes empty.
        boolean moved = !location.equals(mLocationJson);
        if (moved) {
            mLocationJson = location;
            mVehicleLocations = new ArrayList<VehicleLocation>();
            if (point != null) {
                VehicleLocation vl = new VehicleLocation();
                vl.mLocation.lat = point.optDouble("lat");
                vl.mLocation.lon = point.optDouble("lon");
                mVehicleLocations.add(vl);
            }
        }
        // When both changed, event 1 is sent before event 2, after both fields are already stored.
        if (jobChanged) {
            notifyListeners(1);
        }
        if (moved) {
            notifyListeners(2);
        }
    }

    @Override
    public int handleFailure(String method, Object tag, int code) {
        // The code is passed back unchanged, and polling carries on.
        return code;
    }
}
