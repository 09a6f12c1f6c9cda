/*
 * Represents a booked job and converts it to and from the server's JSON. toJSON nests the route,
 * state, state times, account and extra as sub-objects, and fromJSON reads them back, keeping a
 * new job's defaults for any sub-object that is missing. Route and JobExtra parse and write their
 * own parts, while the state, times and account fields are copied here one by one. isOpen looks
 * only at the active bit of the status.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A booked job. JSON (toJSON/fromJSON round-trip; the server adds "id", "client_id", "state"):
 * "id", "company_id", "scheduled_when" (ms, 0 = ASAP), "route" (Route), "state" {"status","state",
 * "assigned_vehicle"} (status 0x10000 active, 0xe0000 bits canceled, 0 closed), "state_times"
 * {"picked_up","started","closed"}, "account" {"source","price_paid"}, "extra" (JobExtra).
 */
public class ClientJob {
    public long mId;
    public int mCompanyId;
    public long mScheduledWhen;
    public Route mRoute = new Route();
    public BaseJob$State mState = new BaseJob$State();
    public JobStateTimes mStateTimes = new JobStateTimes();
    public JobAccount mAccount = new JobAccount();
    /**
     * Unlike the other parts this one is private; callers reach it through getExtra, and fromJSON
     * replaces it whole.
     */
    private JobExtra mExtra = new JobExtra();

    public static ClientJob createDefault() {
        return new ClientJob();
    }

    public JobExtra getExtra() {
        return mExtra;
    }

    public boolean isOpen() {
        // Only bit 0x10000 counts: status 0x10000 gives true, while 0, or 0x20000 with only a
        // canceled bit, gives false.
        return (mState.mStatus & 0x10000) != 0;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", mId);
        o.put("company_id", mCompanyId);
        o.put("scheduled_when", mScheduledWhen);
        o.put("route", mRoute.toJSON());

        JSONObject state = new JSONObject();
        state.put("status", mState.mStatus);
        state.put("state", mState.mState);
        state.put("assigned_vehicle", mState.mAssignedVehicle);
        o.put("state", state);

        JSONObject times = new JSONObject();
        times.put("picked_up", mStateTimes.mTimePickedUp);
        times.put("started", mStateTimes.mTimeStarted);
        times.put("closed", mStateTimes.mClosed);
        o.put("state_times", times);

        JSONObject account = new JSONObject();
        account.put("source", mAccount.mSource);
        account.put("price_paid", mAccount.mPricePaid);
        o.put("account", account);

        o.put("extra", mExtra.toJSON());
        return o;
    }

    public static ClientJob fromJSON(JSONObject o) throws JSONException {
        ClientJob job = new ClientJob();
        job.mId = o.optLong("id");
        job.mCompanyId = o.optInt("company_id");
        job.mScheduledWhen = o.optLong("scheduled_when");
        JSONObject route = o.optJSONObject("route");
        // A job without "route" keeps the empty Route from the field initializer, whose ends are
        // (0, 0).
        if (route != null) {
            job.mRoute = Route.fromJSON(route);
        }
        JSONObject state = o.optJSONObject("state");
        if (state != null) {
            job.mState.mStatus = state.optInt("status");
            job.mState.mState = state.optInt("state");
            job.mState.mAssignedVehicle = state.optInt("assigned_vehicle");
        }
        JSONObject times = o.optJSONObject("state_times");
        if (times != null) {
            job.mStateTimes.mTimePickedUp = times.optLong("picked_up");
            job.mStateTimes.mTimeStarted = times.optLong("started");
            job.mStateTimes.mClosed = times.optLong("closed");
        }
        JSONObject account = o.optJSONObject("account");
        if (account != null) {
            job.mAccount.mSource = account.optInt("source");
            // price_paid falls back to 0 when it is missing or not a number, matching the field's
            // initial value.
            job.mAccount.mPricePaid = account.optDouble("price_paid", 0);
        }
        JSONObject extra = o.optJSONObject("extra");
        if (extra != null) {
            job.mExtra = JobExtra.fromJSON(extra);
        }
        return job;
    }
}
