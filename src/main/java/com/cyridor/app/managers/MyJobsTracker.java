package com.cyridor.app.managers;

import android.os.Handler;
import android.os.Looper;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.util.UpdateSubscriber;
import com.cyridor.web.JSONRequest;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The signed-in client's jobs as the server has them, asked by refresh() and every few seconds
 * while someone listens; the estimated pickup times are asked as often as the fastest job-times
 * subscriber wants. Listeners hear event 1 when a job changed and event 2 when its times changed,
 * with the job's id.
 */
public class MyJobsTracker implements JSONResponseListener {

    public interface JobTrackerListener {
        void onJobsEvent(int type, long job_id);
    }

    /** A job with what the server adds to it: the estimated pickup time and the zone offset (minutes). */
    public static class StampedJob {
        public ClientJob mJob;
        public long mEstimatedWhen;
        public int mTimeZoneOffset;
    }

    static final String PATH = "/TaxiServer/Jobs";
    static final long sInterval = 10000;

    private CyriDorAppBase mApp;
    private LinkedHashMap<Long, StampedJob> mJobs = new LinkedHashMap<Long, StampedJob>();
    private HashMap<Long, String> mJobJson = new HashMap<Long, String>();
    private VehicleInfoMap mAssignedVehicleInfoMap = new VehicleInfoMap();
    private ArrayList<JobTrackerListener> mListeners = new ArrayList<JobTrackerListener>();
    private ArrayList<UpdateSubscriber> mJobTimesSubscribers = new ArrayList<UpdateSubscriber>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            refresh();
            mHandler.postDelayed(this, sInterval);
        }
    };
    private Runnable mTimesPoll = new Runnable() {
        @Override
        public void run() {
            JSONRequest.get(PATH, "get_job_times", null, null, MyJobsTracker.this);
            scheduleTimes();
        }
    };

    public MyJobsTracker(CyriDorAppBase app) {
        mApp = app;
    }

    public void refresh() {
        JSONRequest.get(PATH, "get_jobs", null, null, this);
    }

    public StampedJob getStampedJob(long jobId) {
        return mJobs.get(jobId);
    }

    /** The open job booked last, or null. */
    public StampedJob getLatestOpenJob() {
        StampedJob latest = null;
        for (StampedJob s : mJobs.values()) {
            if (s.mJob != null && s.mJob.isOpen() && (latest == null || s.mJob.mId > latest.mJob.mId)) {
                latest = s;
            }
        }
        return latest;
    }

    public VehicleInfoMap getAssignedVehicleInfoMap() {
        return mAssignedVehicleInfoMap;
    }

    public void subscribe(JobTrackerListener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
            if (mListeners.size() == 1) {
                mHandler.post(mPoll);
            }
        }
    }

    public void unsubscribe(JobTrackerListener l) {
        mListeners.remove(l);
        if (mListeners.isEmpty()) {
            mHandler.removeCallbacks(mPoll);
        }
    }

    public void addJobTimesSubscriber(UpdateSubscriber s) {
        if (!mJobTimesSubscribers.contains(s)) {
            mJobTimesSubscribers.add(s);
            mHandler.removeCallbacks(mTimesPoll);
            mHandler.post(mTimesPoll);
        }
    }

    public void removeJobTimesSubscriber(UpdateSubscriber s) {
        mJobTimesSubscribers.remove(s);
        scheduleTimes();
    }

    private void scheduleTimes() {
        mHandler.removeCallbacks(mTimesPoll);
        long interval = Long.MAX_VALUE;
        for (UpdateSubscriber s : mJobTimesSubscribers) {
            interval = Math.min(interval, s.mInterval);
        }
        if (!mJobTimesSubscribers.isEmpty()) {
            mHandler.postDelayed(mTimesPoll, interval);
        }
    }

    private void notifyListeners(int type, long jobId) {
        for (JobTrackerListener l : new ArrayList<JobTrackerListener>(mListeners)) {
            l.onJobsEvent(type, jobId);
        }
    }

    /** Takes one {"job","estimated_when","tz_offset"} entry; true when the job itself changed. */
    boolean updateJob(JSONObject entry) {
        JSONObject json = entry.optJSONObject("job");
        long id = json.optLong("id");
        StampedJob stamped = mJobs.get(id);
        if (stamped == null) {
            stamped = new StampedJob();
            mJobs.put(id, stamped);
        }
        stamped.mTimeZoneOffset = entry.optInt("tz_offset");
        boolean changed = !json.toString().equals(mJobJson.get(id));
        if (changed) {
            mJobJson.put(id, json.toString());
            try {
                stamped.mJob = ClientJob.fromJSON(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyListeners(1, id);
        }
        updateTimes(id, entry.optLong("estimated_when"));
        return changed;
    }

    private void updateTimes(long id, long estimatedWhen) {
        StampedJob stamped = mJobs.get(id);
        if (stamped != null && stamped.mEstimatedWhen != estimatedWhen) {
            stamped.mEstimatedWhen = estimatedWhen;
            notifyListeners(2, id);
        }
    }

    @Override
    public void handleSuccess(String method, Object tag, JSONObject reply) {
        if ("get_job_times".equals(method)) {
            JSONArray times = reply.optJSONArray("times");
            for (int i = 0; times != null && i < times.length(); i++) {
                updateTimes(times.optJSONObject(i).optLong("id"), times.optJSONObject(i).optLong("estimated_when"));
            }
            return;
        }
        mAssignedVehicleInfoMap.update(reply.optJSONArray("vehicles"), reply.optJSONArray("companies"));
        JSONArray jobs = reply.optJSONArray("jobs");
        HashSet<Long> seen = new HashSet<Long>();
        for (int i = 0; jobs != null && i < jobs.length(); i++) {
            seen.add(jobs.optJSONObject(i).optJSONObject("job").optLong("id"));
            updateJob(jobs.optJSONObject(i));
        }
        dropJobsNotIn(seen);
    }

    private void dropJobsNotIn(HashSet<Long> seen) {
        for (Iterator<Long> it = mJobs.keySet().iterator(); it.hasNext(); ) {
            long id = it.next();
            if (!seen.contains(id)) {
                it.remove();
                mJobJson.remove(id);
                notifyListeners(1, id);
            }
        }
    }

    @Override
    public int handleFailure(String method, Object tag, int code) {
        // Without a session the client has no jobs.
        if (code == 401) {
            dropJobsNotIn(new HashSet<Long>());
        }
        return code;
    }
}
