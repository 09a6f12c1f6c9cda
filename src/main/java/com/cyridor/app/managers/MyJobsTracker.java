/*
 * Keeps a map of the client's jobs by id and brings it in line with each server reply. New and
 * changed entries are merged in by updateJob, and ids missing from the reply are dropped and
 * announced. One self-rescheduling runnable on the main-thread handler drives polling: subscribing
 * runs it at once, and each run or unsubscribe works out the next delay from the current listeners
 * and job-times subscribers, stopping when neither wants updates. A 401 failure empties the map.
 * Assigned vehicles and companies from the same reply go into the shared VehicleInfoMap.
 */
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The signed-in client's jobs from the server: asked by refresh(), every 10 s while someone
 * listens and as often as the fastest job-times subscriber wants. Listeners hear, with the job's
 * id, event 1 when a job changed and event 2 when its estimated pickup time changed.
 */
public class MyJobsTracker implements JSONResponseListener {

    public interface JobTrackerListener {
        void onJobsEvent(int type, long job_id);
    }

    /** A job with the server's estimated pickup time and its zone's offset (minutes). */
    public static class StampedJob {
        public ClientJob mJob;
        public long mEstimatedWhen;
        public int mTimeZoneOffset;
        /**
         * Text of the job JSON last parsed; updateJob compares each reply against it to detect a
         * changed job.
         */
        String mJson;
    }

    static final String PATH = "/TaxiServer/Jobs";
    static final long sInterval = 10000;

    /**
     * Insertion-ordered, so iteration follows the order in which jobs were first seen.
     */
    private LinkedHashMap<Long, StampedJob> mJobs = new LinkedHashMap<Long, StampedJob>();
    private VehicleInfoMap mAssignedVehicleInfoMap = new VehicleInfoMap();
    private ArrayList<JobTrackerListener> mListeners = new ArrayList<JobTrackerListener>();
    private ArrayList<UpdateSubscriber> mJobTimesSubscribers = new ArrayList<UpdateSubscriber>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The only polling task; start and schedule both remove it before posting, so at most one run
     * is pending at a time.
     */
    private Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            // Refreshing before rescheduling means each run asks the server once; schedule then
            // picks the next delay, or posts nothing when nobody is interested, which ends the
            // loop.
            refresh();
            schedule();
        }
    };

    public MyJobsTracker(CyriDorAppBase app) {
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
            // Open jobs are ranked by id and the largest wins; entries whose job failed to parse
            // (mJob null) are skipped.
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
        // Duplicates are ignored so a listener hears each event once; a new listener triggers an
        // immediate poll.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
            start();
        }
    }

    public void unsubscribe(JobTrackerListener l) {
        mListeners.remove(l);
        // Recomputing the delay stops the loop once no listener or subscriber remains; it also
        // restarts the wait before the next poll.
        schedule();
    }

    public void addJobTimesSubscriber(UpdateSubscriber s) {
        if (!mJobTimesSubscribers.contains(s)) {
            mJobTimesSubscribers.add(s);
            start();
        }
    }

    public void removeJobTimesSubscriber(UpdateSubscriber s) {
        mJobTimesSubscribers.remove(s);
        schedule();
    }

    private void start() {
        // Posting with no delay runs a refresh right away, and mPoll then schedules the following
        // ones.
        mHandler.removeCallbacks(mPoll);
        mHandler.post(mPoll);
    }

    private void schedule() {
        mHandler.removeCallbacks(mPoll);
        // Listeners alone give a 10 s period, and each job-times subscriber can only shorten it.
        // With listeners and subscribers at 30000 and 5000 ms the delay is 5000; with no listeners
        // and one subscriber at 30000 it is 30000; with neither it stays MAX_VALUE and nothing is
        // posted.
        long interval = mListeners.isEmpty() ? Long.MAX_VALUE : sInterval;
        for (UpdateSubscriber s : mJobTimesSubscribers) {
            interval = Math.min(interval, s.mInterval);
        }
        if (interval != Long.MAX_VALUE) {
            mHandler.postDelayed(mPoll, interval);
        }
    }

    private void notifyListeners(int type, long jobId) {
        // Iterating a copy lets a listener subscribe or unsubscribe from inside its callback.
        for (JobTrackerListener l : new ArrayList<JobTrackerListener>(mListeners)) {
            l.onJobsEvent(type, jobId);
        }
    }

    /** Takes one {"job","estimated_when","tz_offset"}. */
    void updateJob(JSONObject entry) {
        JSONObject json = entry.optJSONObject("job");
        long id = json.optLong("id");
        StampedJob stamped = mJobs.get(id);
        if (stamped == null) {
            stamped = new StampedJob();
            mJobs.put(id, stamped);
        }
        // The offset is stored on every update without raising an event.
        stamped.mTimeZoneOffset = entry.optInt("tz_offset");
        // A change is detected by comparing JSON texts. If parsing fails, the text is still
        // recorded and event 1 still fires, while mJob keeps its previous value, or stays null for
        // a new job.
        if (!json.toString().equals(stamped.mJson)) {
            stamped.mJson = json.toString();
            try {
                stamped.mJob = ClientJob.fromJSON(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyListeners(1, id);
        }
        // A new entry starts at 0, so its first nonzero estimate also raises event 2; an estimate
        // of 0 or a missing field raises none.
        if (stamped.mEstimatedWhen != entry.optLong("estimated_when")) {
            stamped.mEstimatedWhen = entry.optLong("estimated_when");
            notifyListeners(2, id);
        }
    }

    @Override
    public void handleSuccess(String method, Object tag, JSONObject reply) {
        mAssignedVehicleInfoMap.update(reply.optJSONArray("vehicles"), reply.optJSONArray("companies"));
        JSONArray jobs = reply.optJSONArray("jobs");
        // Collects the id of every entry in the reply so that dropJobsNotIn keeps exactly those;
        // with no jobs array the set stays empty and every job is dropped.
        HashSet<Long> seen = new HashSet<Long>();
        for (int i = 0; jobs != null && i < jobs.length(); i++) {
            seen.add(jobs.optJSONObject(i).optJSONObject("job").optLong("id"));
            updateJob(jobs.optJSONObject(i));
        }
        dropJobsNotIn(seen);
    }

    private void dropJobsNotIn(HashSet<Long> seen) {
        // Removing through the iterator avoids a ConcurrentModificationException; each dropped job
        // is announced as event 1, and getStampedJob then returns null for it.
        for (Iterator<Long> it = mJobs.keySet().iterator(); it.hasNext(); ) {
            long id = it.next();
            if (!seen.contains(id)) {
                it.remove();
                notifyListeners(1, id);
            }
        }
    }

    @Override
    public int handleFailure(String method, Object tag, int code) {
        // Without a session the client has no jobs.
        if (code == 401) {
            // An empty set drops every known job, each with its event 1.
            dropJobsNotIn(new HashSet<Long>());
        }
        return code;
    }
}
