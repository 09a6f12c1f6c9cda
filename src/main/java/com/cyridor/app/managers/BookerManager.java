package com.cyridor.app.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.util.Utilities;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.devicetracker.datatypes.Route;
import com.cyridor.web.JSONRequest;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The server requests of a booking and its job (/TaxiServer/Booker): booking, offers to one
 * vehicle, cancel, route update, and the job's rating, driver, receipt and tracker token.
 */
public class BookerManager {
    static final String PATH = "/TaxiServer/Booker";

    /** The driver's answers to an offer, as the server numbers them (TextResUtils' offer replies). */
    public static final int OFFER_PENDING = 0;
    public static final int OFFER_ACCEPTED = 1;
    public static final int OFFER_TIMEOUT = 2;

    /** How often an offer's answer is asked for. */
    static final long OFFER_POLL_MS = 500;

    public interface BookerResponseHandler {
        void onBookingSuccess(long job_id);

        /** err: the server's booker error code, or the HTTP status, -1 when unreachable. */
        int onBookingFail(int err);

        void onCancelSuccess(long job_id);

        void onCancelFail(int err);

        void onRouteUpdateSuccess(long job_id);

        void onRouteUpdateFail(int err);

        void onJoinJobSuccess(RideShareTicket ticket, ClientJob job);
    }

    public interface BookerHailResponseHandler {
        /** The offer was stored as the job with this id; the driver's answer follows. */
        void onHailVehicleSuccess(long jobid);

        int onHailVehicleFail(int err);

        void onHailFulfilled(int compId, int vehId);

        void onHailTimeout(int compId, int vehId);

        void onHailRejected(int compId, int vehId);
    }

    public interface BookerDriverImageHandler {
        /** null when the driver has no picture. */
        void onGotDriverImage(Bitmap image);
    }

    public interface GetJobTrackerTokenCallback {
        void onGetToken(String token);

        void onGetTokenFailed();
    }

    private final CyriDorAppBase mApp;
    private boolean mSubmitting;
    private MyJobsTracker mMyJobsTracker;
    private PendingTracker mPendingTracker;
    private Timer mTimer;

    public BookerManager(CyriDorAppBase app) {
        mApp = app;
    }

    public MyJobsTracker getMyJobsTracker() {
        if (mMyJobsTracker == null) {
            mMyJobsTracker = new MyJobsTracker(mApp);
        }
        return mMyJobsTracker;
    }

    public PendingTracker getPendingTracker() {
        if (mPendingTracker == null) {
            mPendingTracker = new PendingTracker(mApp);
        }
        return mPendingTracker;
    }

    /** True from sending a booking or an offer until its outcome has come. */
    public boolean isSubmitting() {
        return mSubmitting;
    }

    public void book(JSONObject job, JSONObject card, BookerResponseHandler handler) {
        book(job, null, card, null, handler);
    }

    /**
     * Books the job (with a shared ride's extra, a card payment and how to notify, each may be
     * null). The outcome: the new job's id, a ticket for joining another client's shared ride, or
     * the server's refusal code.
     */
    public void book(JSONObject job, JSONObject shareRide, JSONObject card, JSONObject notify, final BookerResponseHandler handler) {
        mSubmitting = true;
        JSONRequest.post(PATH, "book", data("job", job, "share", shareRide, "card", card, "notify", notify), null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                mSubmitting = false;
                if (data.has("ticket")) {
                    try {
                        handler.onJoinJobSuccess(new RideShareTicket(), ClientJob.fromJSON(data.getJSONObject("job")));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                handler.onBookingSuccess(data.optLong("id"));
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                mSubmitting = false;
                return handler.onBookingFail(code);
            }
        });
    }

    /**
     * Offers the job to one vehicle of a company, to be answered within timeout seconds (0: the
     * server's default). The stored offer's id comes first, then the driver's answer.
     */
    public void offerJob(final int companyId, final int vehicleId, int timeout, ClientJob job, final BookerHailResponseHandler handler) {
        JSONObject jobJson = null;
        try {
            jobJson = job.toJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSubmitting = true;
        JSONRequest.post(PATH, "offer", data("company_id", companyId, "vehicle_id", vehicleId, "timeout", timeout, "job", jobJson), null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                long id = data.optLong("id");
                handler.onHailVehicleSuccess(id);
                pollOffer(id, companyId, vehicleId, handler);
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                mSubmitting = false;
                return handler.onHailVehicleFail(code);
            }
        });
    }

    private void pollOffer(final long id, final int companyId, final int vehicleId, final BookerHailResponseHandler handler) {
        JSONRequest.get(PATH, "offer_state", data("id", id), null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                int reply = data.optInt("reply");
                if (reply == OFFER_PENDING) {
                    if (mTimer == null) {
                        mTimer = new Timer(true);
                    }
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            pollOffer(id, companyId, vehicleId, handler);
                        }
                    }, OFFER_POLL_MS);
                    return;
                }
                mSubmitting = false;
                if (reply == OFFER_ACCEPTED) {
                    handler.onHailFulfilled(companyId, vehicleId);
                } else if (reply == OFFER_TIMEOUT) {
                    handler.onHailTimeout(companyId, vehicleId);
                } else {
                    handler.onHailRejected(companyId, vehicleId);
                }
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                mSubmitting = false;
                return handler.onHailVehicleFail(code);
            }
        });
    }

    /** The request data from key, value pairs; null values are left out. */
    private static JSONObject data(Object... keysAndValues) {
        JSONObject data = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                data.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public void cancelJob(final long jobId, final BookerResponseHandler handler) {
        JSONRequest.post(PATH, "cancel", data("id", jobId), null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                // The tracked copy turns canceled at once, as the server's job now is.
                MyJobsTracker.StampedJob stamped = getMyJobsTracker().getStampedJob(jobId);
                if (stamped != null) {
                    stamped.mJob.mState.mStatus = 0x20000;
                }
                handler.onCancelSuccess(jobId);
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                handler.onCancelFail(code);
                return code;
            }
        });
    }

    /** Sends the job's new route (a changed destination). */
    public void updateRoute(final long jobId, Route route, final BookerResponseHandler handler) {
        JSONObject routeJson = null;
        try {
            routeJson = route.toJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONRequest.post(PATH, "route", data("id", jobId, "route", routeJson), null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                getMyJobsTracker().refresh();
                handler.onRouteUpdateSuccess(jobId);
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                handler.onRouteUpdateFail(code);
                return code;
            }
        });
    }

    /** The job's rating: {"rating","comment"}. */
    public void getRating(long jobId, JSONResponseListener listener) {
        JSONRequest.get(PATH, "rating", data("id", jobId), null, listener);
    }

    /** Stores the client's rating of the job (1 to 5) with a comment. */
    public void postRating(long jobId, int rating, String comment, JSONResponseListener listener) {
        JSONRequest.post(PATH, "rate", data("id", jobId, "rating", rating, "comment", comment), null, listener);
    }

    /** The job's driver: {"first_name","last_name"}. */
    public void getDriver(long jobId, JSONResponseListener listener) {
        JSONRequest.get(PATH, "driver", data("id", jobId), null, listener);
    }

    /** The hash of the job's driver's picture: {"hash"}, empty without a picture. */
    public void getDriverAvatarHash(long jobId, JSONResponseListener listener) {
        JSONRequest.get(PATH, "avatar_hash", data("id", jobId), null, listener);
    }

    /** The job's fare receipt (FareReceipt JSON). */
    public void getFareReceipt(long jobId, long orderId, JSONResponseListener listener) {
        JSONRequest.get(PATH, "receipt", data("id", jobId, "order_id", orderId), null, listener);
    }

    /** Asks the server to e-mail the job's receipt to the client. */
    public void postRequestEmailReceipt(long jobId, long orderId, JSONResponseListener listener) {
        JSONRequest.post(PATH, "email_receipt", data("id", jobId, "order_id", orderId), null, listener);
    }

    /** A token anyone may use to follow the job; the callback gets it as the text to share. */
    public void getJobTrackerToken(Context context, long jobId, final GetJobTrackerTokenCallback callback) {
        JSONRequest.post(PATH, "tracker_token", data("id", jobId), null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                callback.onGetToken(data.optString("token"));
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                callback.onGetTokenFailed();
                return code;
            }
        });
    }

    private void getAvatar(int uid, JSONResponseListener listener) {
        JSONRequest.get(PATH, "avatar", data("uid", uid), null, listener);
    }

    private static Bitmap decode(JSONObject data) {
        byte[] png = Base64.decode(data.optString("image"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** The picture of the driver with this user id; null when there is none. */
    public void getDriverAvatar(int uid, final BookerDriverImageHandler handler) {
        getAvatar(uid, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                handler.onGotDriverImage(decode(data));
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                handler.onGotDriverImage(null);
                return code;
            }
        });
    }

    public void getDriverAvatar(int uid, final Utilities.AsyncCallback<Bitmap> callback) {
        getAvatar(uid, new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                callback.success(decode(data));
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                callback.failure(new Exception("no driver picture: " + code));
                return code;
            }
        });
    }
}
