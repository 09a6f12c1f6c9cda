/*
 * Shows one booked ride: a map with the route line, pickup, dropoff and live vehicle markers, and
 * an info panel with a pickup countdown, the distance to the vehicle, and buttons to cancel,
 * share, save favourites and change the destination. onResume subscribes the fragment to the
 * location tracker, the assigned vehicle info map, the active job tracker, the jobs tracker and
 * the route updater, then calls fullUpdate, which reloads mJob from MyJobsTracker by mJobId and
 * redraws everything from it. Each listener callback re-runs only the part of that update it
 * concerns, and onPause removes every subscription again. onStart and onStop set and clear the
 * active job tracker's target job id, and vehicle positions are only applied while that id equals
 * mJobId. mJob, mReferenceLocation, mVehicleLocation and mEstimatedPickupTime are shared by all
 * refresh methods, so updateJob must run before the vehicle and distance updates that read mJob.
 */
package com.cyridor.app.base.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.cyridor.activity.util.RunnableAlertDialog;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.activity.map.RoutePolyline;
import com.cyridor.app.base.dialog.BookingReceiptRateDialog;
import com.cyridor.app.base.fragment.components.MapController;
import com.cyridor.app.base.fragment.util.ActiveJobPane;
import com.cyridor.app.base.fragment.widget.ProfileGrid;
import com.cyridor.app.live.LiveSource;
import com.cyridor.app.managers.ActiveJobTracker.ActiveJobListener;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.app.managers.FavoritesManager;
import com.cyridor.app.managers.InterfaceManager;
import com.cyridor.app.managers.MyJobsTracker;
import com.cyridor.app.managers.MyJobsTracker.JobTrackerListener;
import com.cyridor.app.managers.VehicleInfoMap.VehicleInfoListener;
import com.cyridor.datatypes.ridepoint.AddressLocation;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.devicetracker.datatypes.Route;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.geo.DistanceFormatter;
import com.cyridor.geo.Geo;
import com.cyridor.geo.LocationTracker;
import com.cyridor.geo.RouteUpdater.RouteUpdateListener;
import com.cyridor.social.Social;
import com.cyridor.social.SocialNetworkIdentifier;
import com.cyridor.social.a_SocialFragment;
import com.cyridor.social.event.SocialEvent;
import com.cyridor.unicab.app.R;
import com.cyridor.util.TimeFormatter;
import com.cyridor.util.UpdateSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The five listener interfaces deliver their events only between onResume, which subscribes this
 * fragment, and onPause, which unsubscribes it.
 */
public class RideTrackerFragment extends a_SocialFragment implements ActiveJobListener, JobTrackerListener, VehicleInfoListener, LocationTracker.Listener, RouteUpdateListener {

    /**
     * Request code given to startActivityForResult for the address picker and matched in
     * onActivityResult.
     */
    public static final int ACTIVITY_ENTER_ADDRESS = 1;
    public static final int ACTIVITY_CONFIRM = 2;

    CyriDorAppBase mApp;

    MapController mMapController;

    /**
     * The active job tracker, used here to look up the vehicle info and company info that the
     * active job pane displays.
     */
    private LiveSource mLiveSource;

    private ActiveJobPane mActiveJobPane;

    ProgressDialog mProgressDialog;

    private RoutePolyline mRoutePolyline;

    private Map<Long, String> mPassengerAvatars = new HashMap<>();

    private TextView mTimeText;
    TextView        mDistanceText;
    private ProgressBar mTimeProgressBar;

    Button mPickupFavoriteButton;
    Button mDestinationFavoriteButton;

    LinearLayout mTrackRideLayout;

    private LinearLayout mShareFacebookButton;

    private Button mCancelRideButton;
    private Button mShareStatusButton;

    private View mCustomMapFragment;
    private CustomToolbar mCustomToolbar;

    private FrameLayout mMapFrameLayout;

    ParallaxScrollView mScrollView;

    private LinearLayout mInfoLayout;
    private LinearLayout mTimeTextLayout;
    private LinearLayout mDistanceTextLayout;
    private LinearLayout mCompanionLayout;
    private LinearLayout mShareButtonsLinearLayout;

    private ImageView mTransparentImageView;

    /**
     * Each value the distance animator produces goes to refreshDistanceText, and each value the
     * marker animator produces goes to MapController.addLiveMarker; fullUpdate inactivates both
     * before recomputing.
     */
    private DistanceAnimator mDistanceAnimator = new DistanceAnimator();
    private MarkerAnimator mMarkerAnimator = new MarkerAnimator();

    /**
     * Point the vehicle distance is measured from: the device position when it is near the pickup,
     * otherwise the pickup itself (see onLocationChanged). Both coordinates are checked with
     * isValid before a distance is computed.
     */
    private Coords mReferenceLocation = new Coords();
    private Coords mVehicleLocation = new Coords();

    /**
     * Registered with MyJobsTracker in onResume and removed in onPause; the constructor argument
     * is 30 000 ms.
     */
    private UpdateSubscriber mJobTimesSubscriber = new UpdateSubscriber(30 * 1000);

    /**
     * Zero means no id came in the arguments; onCreateView then takes the active job tracker's
     * current target id.
     */
    long mJobId = 0L;
    ClientJob mJob = null;

    /**
     * Set once the user touches the map; from then on refreshRoute no longer refits the camera to
     * the route, and camera moves show the toolbar pin point.
     */
    boolean cameraHasMoved = false;
    boolean mAllowMapTouch = true;
    private boolean mBookingSuccess = false;
    /**
     * True after the user confirmed cancelling, so the "your ride was canceled" dialog is not
     * shown for their own cancel; onCancelFail resets it.
     */
    boolean userCancel = false;

    /**
     * Estimated pickup time in server milliseconds, taken from the stamped job; zero means no
     * estimate and stops the once-a-second countdown loop.
     */
    private long mEstimatedPickupTime = 0L;

    /**
     * True while a destination change started from this screen is in progress; it picks the toast
     * in the route update callbacks and makes camera moves show the toolbar pin point.
     */
    boolean mRequestingDestination;

    /**
     * A Handler built with no arguments uses the looper of the thread that creates the fragment,
     * so the countdown runnable runs on that thread.
     */
    Handler mHandler = new Handler();

    /**
     * Self-rescheduling countdown: each run redraws the time text and, while an estimate exists,
     * posts itself again one second later.
     */
    private Runnable mTimeTextUpdater = new Runnable() {
        @Override
        public void run() {
            refreshTimeText();

            // Removing any pending copy first keeps at most one instance queued, even when
            // fullUpdate calls run() directly while a delayed run is still waiting.
            mHandler.removeCallbacks(mTimeTextUpdater);

            //Refresh the countdown every second while a pickup estimate exists
            if (mEstimatedPickupTime != 0L) {
                mHandler.postDelayed(mTimeTextUpdater, 1000);
            }
        }
    };

    /**
     * The job id travels in the argument bundle under "jobId"; bookingSuccess is not set here, so
     * getBoolean in onCreateView reads it as false.
     */
    public static RideTrackerFragment newInstance(long jobId) {

        RideTrackerFragment fragment = new RideTrackerFragment();

        Bundle args = new Bundle();
        args.putLong("jobId", jobId);

        fragment.setArguments(args);

        return fragment;
    }

    public static RideTrackerFragment newInstance(long jobId, boolean bookingSuccess) {

        RideTrackerFragment fragment = new RideTrackerFragment();

        Bundle args = new Bundle();
        args.putLong("jobId", jobId);
        args.putBoolean("bookingSuccess", bookingSuccess);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Consumes every back press by returning true. After a successful booking it shows the success
     * dialog again instead of leaving; otherwise it calls onBackPressed only when the back stack
     * has entries, and does nothing with an empty stack.
     */
    private InterfaceManager.BackButtonCatcher mBackButtonCatcher = new InterfaceManager.BackButtonCatcher() {
        @Override
        public boolean onBackButton() {
            if(mBookingSuccess) {
                showSuccessDialog();
            }
            else {
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                    getActivity().onBackPressed();
            }
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_ridetracker, null);
        // The application context is cast to the app class, which gives access to the managers
        // used throughout.
        mApp = (CyriDorAppBase)getActivity().getApplicationContext();
        mRunnableAlert = new RunnableAlertDialog(getActivity());

        mLiveSource = mApp.getBookerManager().getPendingTracker().getActiveJobTracker();

        mCustomToolbar = (CustomToolbar) getActivity().findViewById(R.id.toolbar);

        // Arguments may be missing, in which case mJobId stays 0 and mBookingSuccess stays false.
        if (getArguments() != null) {
            mJobId = getArguments().getLong("jobId");
            mBookingSuccess = getArguments().getBoolean("bookingSuccess");
        }

        // A zero id falls back to whatever job the active job tracker is currently targeting.
        if (mJobId == 0) {
            mJobId = mApp.getBookerManager().getPendingTracker().getActiveJobTracker().getTargetJobId();
        }

        mActiveJobPane = new ActiveJobPane();
        mActiveJobPane.init(getActivity(), v.findViewById(R.id.activeride_aride_pane), mApp);

        mMapFrameLayout = (FrameLayout) v.findViewById(R.id.fragment_ridetracker_map_frame);
        mTrackRideLayout = (LinearLayout) v.findViewById(R.id.act_trackride_calloutinfo_layout);

        mCustomMapFragment = v.findViewById(R.id.fragment_map_search_fragment_map);
        mScrollView = (ParallaxScrollView) v.findViewById(R.id.fragment_ridetracker_scrollview);

        //Animate trackingInfo
        Animation animation1 = new TranslateAnimation(0.0f, 0.0f, -200.0f, 0.0f);
        animation1.setDuration(1000);
        animation1.setFillAfter(true);
        mTrackRideLayout.startAnimation(animation1);

        mInfoLayout = (LinearLayout)v.findViewById(R.id.fragment_ridetracker_info_layout);
        // Returning false lets the touch continue to the panel's children; only ACTION_UP has an
        // effect, re-enabling map touches.
        mInfoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        mAllowMapTouch = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        mTransparentImageView = (ImageView) v.findViewById(R.id.fragment_ridetracker_transparent_image);
        // This transparent image lies over the map. On ACTION_DOWN and ACTION_MOVE it stops the
        // parallax scroll view from intercepting and returns false, so the gesture reaches the map
        // underneath; ACTION_UP hands interception back and consumes the event.
        mTransparentImageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // A map touch marks the camera as moved, which stops refreshRoute from
                        // refitting it, and sets both follow flags on the map handler.
                        if(mAllowMapTouch) {
                            cameraHasMoved = true;
                            mMapController.getMapHandler().setFollowTargetPolyline(true);
                            mMapController.getMapHandler().setFollowTargetMarker1(true);
                        }
                        // Disallow ScrollView to intercept touch events.
                        mScrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    case MotionEvent.ACTION_UP:

                        // Allow ScrollView to intercept touch events.
                        mScrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        mScrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }
            }
        });

        // When the map camera starts moving and the user has touched the map or is picking a new
        // destination, the toolbar switches to its pin point and the done button fades in over one
        // second.
        mMapController = new MapController(getActivity(), getChildFragmentManager(), new MapController.MapControllerListener() {
            @Override
            public void onCameraMoveStarted() {

                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(1000);
                    animation.setFillAfter(true);

                    if(cameraHasMoved||mRequestingDestination) {

                        mCustomToolbar.initPinPoint();
                        mCustomToolbar.getDoneButton().startAnimation(animation);
                    }
            }
        });

        // Alpha 200 of 255 gives a partly transparent blue route line.
        mRoutePolyline = new RoutePolyline(Color.argb(200, 20, 20, 255));

        mMapController.getMapHandler().setTargetPolyline(mRoutePolyline);

        // Added at (0, 0) first; onLocationChanged calls addMyLocationMarker again with the device
        // position once a job is loaded.
        mMapController.addMyLocationMarker(new Coords(0.0, 0.0));

        mPickupFavoriteButton = (Button)v.findViewById(R.id.pickupFavouriteButton);
        mDestinationFavoriteButton = (Button)v.findViewById(R.id.destinationFavouriteButton);

        // Both stay disabled until updateJob finds a non-null pickup or destination on the job.
        mPickupFavoriteButton.setEnabled(false);
        mDestinationFavoriteButton.setEnabled(false);

        mCancelRideButton = (Button)v.findViewById(R.id.trackRideCancelButton);
        // Asks for confirmation first; Yes runs mCancelJobRunnable and No runs nothing.
        mCancelRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRunnableAlert.show(R.string.Cancel_ride,
                        R.string.Are_you_sure_q,
                        R.string.Yes,
                        R.string.No,
                        mCancelJobRunnable,
                        null);
            }
        });

        mShareStatusButton = (Button)v.findViewById(R.id.shareStatusButton);
        mShareStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The progress dialog is indeterminate and cannot be cancelled by the user, so
                // both token callbacks dismiss it.
                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.obtaining_job_tracker_token), null, true, false);

                mApp.getBookerManager().getJobTrackerToken(getActivity(), mJobId, new BookerManager.GetJobTrackerTokenCallback() {
                    @Override
                    public void onGetToken(String token) {

                        // The token is shared as plain text through the system chooser, so the
                        // user picks the target app.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, token);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.Share_status)));

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onGetTokenFailed() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });

        mShareButtonsLinearLayout = (LinearLayout)v.findViewById(R.id.shareButtonsLinearLayout);

        mShareFacebookButton = (LinearLayout) v.findViewById(R.id.fragment_track_ride_pane_fb_share);
        // Forwards to the share status button, so both buttons start the same token-and-share
        // flow.
        mShareFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShareStatusButton.performClick();
            }
        });
        // The flag is set before the picker opens; the result returns to onActivityResult under
        // ACTIVITY_ENTER_ADDRESS.
        v.findViewById(R.id.changeDestinationButton).setOnClickListener(b -> {
            mRequestingDestination = true;
            startActivityForResult(new Intent(getActivity(), com.cyridor.app.base.activity.EnterAddressActivity.class), ACTIVITY_ENTER_ADDRESS);
        });

        mDistanceText = (TextView)v.findViewById(R.id.act_trackride_distance_text);
        mTimeText = (TextView) v.findViewById(R.id.act_trackride_time_text);
        mTimeProgressBar = (ProgressBar) v.findViewById(R.id.act_trackride_time_progress_bar);
        mDistanceTextLayout = (LinearLayout)v.findViewById(R.id.fragment_ridetracker_distance_layout);
        mTimeTextLayout = (LinearLayout)v.findViewById(R.id.fragment_ridetracker_arrival_layout);

        v.findViewById(R.id.act_trackride_signal_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mScrollView.setSmoothScrollingEnabled(true);

        // Posting defers the scroll until after layout, so the view opens at the top.
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.scrollTo(0, 0);
            }
        });

        //Animate Map from Alpha 0 to 1
        AlphaAnimation customMapAnimation = new AlphaAnimation(0.0f, 1.0f);
        customMapAnimation.setDuration(1000);
        customMapAnimation.setFillAfter(true);
        mCustomMapFragment.startAnimation(customMapAnimation);

        // On a fresh instance mJob is still null here and this does nothing; refreshRoute calls it
        // again once updateJob has loaded the job.
        updateCameraToMatchRoute();

        //if booking was successful show Logo
        if(mBookingSuccess) {

            mCustomToolbar.showLogotype();

            //Intercept the back button
            mApp.getInterfaceManager().registerBackButtonCatcher(mBackButtonCatcher);

            ((CyriDorBase)getActivity()).setDrawerLocked(true);

            showSuccessDialog();
        }
        else {
            mCustomToolbar.showHeader();
            mCustomToolbar.setHeader(R.string.Booked_ride);
        }

        mCompanionLayout = (LinearLayout)v.findViewById(R.id.companionLayout);
        mProfileGrid = (ProfileGrid)v.findViewById(R.id.act_trackride_profile_grid);

        return v;
    }

    private ProfileGrid mProfileGrid;

    /**
     * A custom dialog with a transparent window background and its own enter and exit animation
     * style; OK only dismisses it.
     */
    private void showSuccessDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.booking_success_dialog);
        dialog.getWindow().getAttributes().windowAnimations = R.style.BookingSuccessDialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button ok = (Button)dialog.findViewById(R.id.dialog_booking_success_ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Before Lollipop the platform dialog has a title divider, which is looked up by its
        // resource name and coloured transparent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Make the title divider transparent
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(dividerId);
            divider.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        dialog.show();
    }

    /**
     * Shown from onCancelSuccess once the server has confirmed a cancel the user asked for.
     */
    final void showCancelRideDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.Ride_successfully_canceled));
        alert.setPositiveButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    /**
     * Shown from updateJob when the job changes to canceled without the user cancelling. OK goes
     * back if the back stack has entries; otherwise it shows the logo and selects drawer item 2.
     */
    private void showRideWasCanceledDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.your_ride_was_canceled);
        alert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().onBackPressed();
                }
                else {
                    mCustomToolbar.showLogotype();
                    ((CyriDorBase)getActivity()).selectDrawerItem(2);
                }
            }
        });

        alert.create().show();
    }

    /**
     * Accumulates the bounding box of a set of points. The minimums start at Double.MAX_VALUE and
     * the maximums at -Double.MAX_VALUE, so the first point sets all four. Example: points (lat
     * 10, lon 20) and (lat 12, lon 18) give north-east (12, 20) and south-west (10, 18).
     */
    public class MapBounds {

        protected double northEastLon;
        protected double northEastLat;
        protected double southWestLon;
        protected double southWestLat;

        private double minLat = Double.MAX_VALUE;
        private double maxLat = -Double.MAX_VALUE;
        private double minLon = Double.MAX_VALUE;
        private double maxLon = -Double.MAX_VALUE;

        protected void expandToFit(double lat, double lon) {

            if (lat < minLat) {
                minLat = lat;
            }

            if (lat > maxLat) {
                maxLat = lat;
            }
            if (lon < minLon) {
                minLon = lon;
            }
            if (lon > maxLon) {
                maxLon = lon;
            }

            // The corner fields are rewritten on every call, so they hold the current box after
            // any call; before the first call they are all 0.
            northEastLon = maxLon;
            northEastLat = maxLat;
            southWestLon = minLon;
            southWestLat = minLat;
        }
    }

    /**
     * With a known destination the camera fits all route points plus both ends; without one it
     * centres on the pickup and removes the dropoff marker. Route points are a flat list of
     * alternating latitude and longitude values in millionths of a degree.
     */
    public void updateCameraToMatchRoute() {

        if (mJob != null) {

            // Both coordinates must be non-zero, so a destination lying exactly on the equator or
            // the prime meridian is handled as no destination.
            if (mJob.mRoute.mTo.lat != 0 && mJob.mRoute.mTo.lon != 0) {

                MapBounds bounds = new MapBounds();
                Route route = mJob.mRoute;

                // Pairs are read as (i-1, i) for i = 1, 3, 5 and so on, and each value is divided
                // by 1E6; for example 52520000 becomes 52.52 degrees. A trailing unpaired value is
                // skipped.
                for (int i = 1; i < route.mRoutePoints.size(); i += 2) {
                    double lat = route.mRoutePoints.get(i - 1) / 1E6;
                    double lon = route.mRoutePoints.get(i) / 1E6;
                    bounds.expandToFit(lat, lon);
                }

                bounds.expandToFit(mJob.mRoute.mTo.lat, mJob.mRoute.mTo.lon);
                bounds.expandToFit(mJob.mRoute.mFrom.lat, mJob.mRoute.mFrom.lon);

                // The arguments go in the order south latitude, north latitude, west longitude,
                // east longitude.
                mMapController.moveToBounds(bounds.southWestLat,
                        bounds.northEastLat,
                        bounds.southWestLon,
                        bounds.northEastLon);
            } else {

                Route route = mJob.mRoute;

                // Coords takes longitude first, then latitude, as in every constructor call in
                // this class.
                mMapController.addPickupMarker(new Coords(route.mFrom.lon, route.mFrom.lat));
                mMapController.removeDropoffMarker();
                mMapController.moveToCoords(new Coords(route.mFrom.lon, route.mFrom.lat), 15, 30);

            }

            mMapController.getMapHandler().refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Makes the active job tracker follow this job while the fragment is visible;
        // updateVehicleLocation and onActiveJobEvent compare this target with mJobId.
        mApp.getBookerManager().getPendingTracker().getActiveJobTracker().setTargetJobId(mJobId);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the target to 0 stops this job's vehicle updates from being applied once the
        // fragment is hidden.
        mApp.getBookerManager().getPendingTracker().getActiveJobTracker().setTargetJobId(0L);
    }

    RunnableAlertDialog mRunnableAlert;

    /**
     * Everything runs inside one try block that only prints exceptions, so a throw part-way leaves
     * the later subscriptions and the favourite button listeners unset until the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {

            mApp.getLocationTracker().addListener(this);
            mApp.getBookerManager().getMyJobsTracker().getAssignedVehicleInfoMap().subscribe(this);
            mApp.getBookerManager().getPendingTracker().getActiveJobTracker().subscribe(this);
            mApp.getBookerManager().getMyJobsTracker().subscribe(this);
            mApp.getBookingManager().getRouteUpdater().addListener(this);
            // This runs before fullUpdate, so on a fresh instance mJob is still null and nothing
            // happens; updateJob calls onLocationChanged again after loading the job.
            onLocationChanged(mApp.getLocationTracker().getLastKnownLocation());
            mApp.getBookerManager().getMyJobsTracker().addJobTimesSubscriber(mJobTimesSubscriber);

            fullUpdate();

            mPickupFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Pickup favourite: an existing favourite only gets a toast; otherwise the
                    // user confirms, the location is added with its text label, the star is filled
                    // and serverSetFavorites is called.
                    if(mJob.mRoute.mFrom != null) {

                        //Check for duplicate
                        if(mApp.getFavoritesManager().contains(new Coords(mJob.mRoute.mFrom))) {
                            Toast.makeText(getActivity(), R.string.this_location_is_already_a_favorite, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle(getResources().getString(R.string.add_to_favorites_q));
                            alert.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        mApp.getFavoritesManager().addFavorite(getActivity(), mJob.mRoute.mFromText, mJob.mRoute.mFrom);
                                    }
                                    catch (FavoritesManager.DuplicateFavoriteException e) {

                                    }
                                    mPickupFavoriteButton.setText(R.string.fa_star);
                                    mApp.getFavoritesManager().serverSetFavorites();

                                    Toast.makeText(getActivity(), R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }

                            });
                            alert.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            alert.create().show();
                        }
                    }
                }
            });

            // Same flow as the pickup button for the destination, except the destination
            // coordinates are passed to contains directly and the dialog buttons use literal
            // labels.
            mDestinationFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(mJob.mRoute.mTo != null) {

                        //Check for duplicate
                        if(mApp.getFavoritesManager().contains(mJob.mRoute.mTo)) {
                            Toast.makeText(getActivity(), R.string.this_location_is_already_a_favorite, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle(getResources().getString(R.string.add_to_favorites_q));
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        mApp.getFavoritesManager().addFavorite(getActivity(), mJob.mRoute.mToText, mJob.mRoute.mTo);
                                    } catch (FavoritesManager.DuplicateFavoriteException e) {
                                    }
                                    mDestinationFavoriteButton.setText(R.string.fa_star);
                                    mApp.getFavoritesManager().serverSetFavorites();

                                    Toast.makeText(getActivity(), R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }

                            });
                            alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            alert.create().show();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The timing is read first so the countdown uses the current estimate. refreshTimeText in the
     * immediate run still sees the previous mJob, and the next one-second tick uses the job that
     * updateJob loads below. updateJob must come before the vehicle and distance updates because
     * they read mJob.
     */
    public void fullUpdate() {
        updateJobTiming();

        // Cancelling and running directly restarts the countdown at once instead of waiting for
        // the pending tick.
        mHandler.removeCallbacks(mTimeTextUpdater);
        mTimeTextUpdater.run();

        mDistanceAnimator.inactivate();
        mMarkerAnimator.inactivate();

        updateJob();
        updateVehicleLocation();
        updateDistanceInfo();
    }

    /**
     * Undoes every subscription made in onResume and stops the countdown loop so nothing updates
     * the view while it is paused.
     */
    @Override
    public void onPause() {

        mApp.getLocationTracker().removeListener(this);
        mApp.getBookerManager().getMyJobsTracker().getAssignedVehicleInfoMap().unsubscribe(this);
        mApp.getBookerManager().getPendingTracker().getActiveJobTracker().unsubscribe(this);
        mApp.getBookerManager().getMyJobsTracker().unsubscribe(this);
        mApp.getBookingManager().getRouteUpdater().removeListener(this);
        mApp.getBookerManager().getMyJobsTracker().removeJobTimesSubscriber(mJobTimesSubscriber);

        mHandler.removeCallbacks(mTimeTextUpdater);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Called whether or not the catcher was registered; it is registered only after a
        // successful booking.
        mApp.getInterfaceManager().unregisterBackButtonCatcher(mBackButtonCatcher);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the route line from scratch on every call. When mJob is null the points are still
     * cleared, so the line disappears. Markers are drawn only for ends with non-zero coordinates,
     * and the camera is refitted only while the user has not touched the map.
     */
    private void refreshRoute() {

        mRoutePolyline.getPoints().clear();

        if (mJob != null) {

            Route route = mJob.mRoute;

            for (int i = 1; i < route.mRoutePoints.size(); i += 2) {
                double lat = route.mRoutePoints.get(i - 1) / 1E6;
                double lon = route.mRoutePoints.get(i) / 1E6;
                mRoutePolyline.getPoints().add(new Coords(lon, lat));
            }

            mRoutePolyline.setStart(mJob.mRoute.mFrom);
            mRoutePolyline.setFinish(mJob.mRoute.mTo);

            // A pickup at exactly 0 latitude or 0 longitude gets no marker.
            if (mJob.mRoute.mFrom.lat != 0 && mJob.mRoute.mFrom.lon != 0) {
                mMapController.addPickupMarker(new Coords(mJob.mRoute.mFrom.lon, mJob.mRoute.mFrom.lat));
            }

            if (mJob.mRoute.mTo.lat != 0 && mJob.mRoute.mTo.lon != 0) {
                mMapController.addDropoffMarker(new Coords(mJob.mRoute.mTo.lon, mJob.mRoute.mTo.lat));
            } else {
                mMapController.removeDropoffMarker();
            }

            mMapController.getMapHandler().setTargetPolylinePoints(mRoutePolyline.getPoints());

            if (!cameraHasMoved) {
                updateCameraToMatchRoute();
            }
        }
    }

    /**
     * The device position is the reference when it is within 1000 of the pickup by
     * Geo.getDistance; otherwise the pickup itself is used. Example: 300 away, the device position
     * is the reference; 1500 away, the pickup is. The shown distance therefore means vehicle to
     * passenger near the pickup, and vehicle to pickup elsewhere.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (mJob != null) {
            Coords locationCoords = new Coords(location.getLongitude(), location.getLatitude());

            if (Geo.getDistance(mJob.mRoute.mFrom, locationCoords) > 1000.0) {
                mReferenceLocation = new Coords(mJob.mRoute.mFrom);
            } else {
                mReferenceLocation = locationCoords;
            }

            mMapController.addMyLocationMarker(new Coords(locationCoords.lon, locationCoords.lat));

            updateDistanceInfo();
        }
    }

    @Override
    public void onProviderChanged() {
    }

    /**
     * With no stamped job for mJobId the previous estimate is kept rather than cleared.
     */
    private void updateJobTiming() {

        MyJobsTracker.StampedJob stampedJob = mApp.getBookerManager().getMyJobsTracker().getStampedJob(mJobId);

        if (stampedJob != null) {
            mEstimatedPickupTime = stampedJob.mEstimatedWhen;
        }
    }

    /**
     * Only an accepted job (state 1) shows the countdown; for any other state, or no job, the time
     * views are hidden but keep their space.
     */
    final void refreshTimeText() {
        //Job state 1 is an accepted job
        boolean display = (mJob != null) && (mJob.mState.mState == 1);

        mTimeText.setVisibility(display ? View.VISIBLE : View.INVISIBLE);
        mTimeTextLayout.setVisibility(display ? View.VISIBLE : View.INVISIBLE);

        if (display) {
            int remaining_seconds = 0;
            if (mEstimatedPickupTime != 0) {
                // The millisecond difference is cast to int and then divided. Example: an estimate
                // 95 500 ms ahead gives 95 seconds, drawn with a leading "~". A past estimate
                // gives a negative value that is clamped to 0, and 0 shows the progress bar
                // instead of text.
                remaining_seconds = (int) (mEstimatedPickupTime - ClientSessionManager.serverTimeMillis()) / 1000;
                remaining_seconds = Math.max(remaining_seconds, 0);
            }

            if (remaining_seconds > 0) {
                mTimeText.setText("~" + TimeFormatter.digitalDurationToString(remaining_seconds));
                mTimeProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mTimeText.setText("");
                mTimeProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called by the distance animator on each step; like the time text it shows only for an
     * accepted job.
     */
    final void refreshDistanceText(float distance_meters) {
        boolean display = (mJob != null) && (mJob.mState.mState == 1);

        mDistanceText.setVisibility(display ? View.VISIBLE : View.INVISIBLE);
        mDistanceTextLayout.setVisibility(display ? View.VISIBLE : View.INVISIBLE);

        if (display) {
            mDistanceText.setText(DistanceFormatter.distanceToString(distance_meters));
        }
    }

    /**
     * Reloads mJob from the jobs tracker and, unless the job is already closed, syncs the pane,
     * cancel button, favourites stars, sharing views and companion panel with it. It also reacts
     * to state changes: clearing the tracker target when the job is no longer open, showing the
     * canceled dialog, or closing the screen with a receipt and rating dialog. It ends by resizing
     * the map and redrawing the route.
     */
    private void updateJob() {

        mJob = null;
        MyJobsTracker.StampedJob stampedJob = mApp.getBookerManager().getMyJobsTracker().getStampedJob(mJobId);
        mJob = (stampedJob != null) ? stampedJob.mJob : null;

        // Once mClosedJob is set, later calls skip this whole block, so the closing navigation and
        // receipt dialog happen once.
        boolean displayLiveJob = (mJob != null) && (!mClosedJob);
        boolean isAccepted = false;

        if (displayLiveJob) {
            mActiveJobPane.updateJob(mJob);

            mActiveJobPane.setVehicleInfo(mLiveSource.getVehicleInfo(mJob.mCompanyId, mJob.mState.mAssignedVehicle), mLiveSource.getCompanyInfo(mJob.mCompanyId));

            isAccepted = mJob.isOpen() && mJob.mState.mState == 1;

            //Cancelling is possible while the job is pending (0) or accepted (1)
            int visibility = mCancelRideButton.getVisibility();
            if (mJob.isOpen() && (mJob.mState.mState == 0 || mJob.mState.mState == 1)) {
                mCancelRideButton.setVisibility(View.VISIBLE);
            } else {
                mCancelRideButton.setVisibility(View.GONE);
            }

            //Redraw the scroll view when the cancel button visibility changed
            if (visibility != mCancelRideButton.getVisibility())
                mScrollView.postInvalidate();

            // Recomputes the reference point now that the job, and with it the pickup, may have
            // changed.
            onLocationChanged(mApp.getLocationTracker().getLastKnownLocation());

            if (!mJob.isOpen()) {
                // A job that is no longer open stops being the tracker target, so its vehicle
                // positions are no longer applied and the live marker is removed.
                mApp.getBookerManager().getPendingTracker().getActiveJobTracker().setTargetJobId(0L);
                mMapController.removeLiveMarker();
            }

            if (mJob.mRoute.mFrom != null) {
                mPickupFavoriteButton.setEnabled(true);

                if (mApp.getFavoritesManager().contains(mJob.mRoute.mFrom)) {
                    mPickupFavoriteButton.setText(R.string.fa_star);
                } else {
                    mPickupFavoriteButton.setText(R.string.fa_star_o);
                }
            }
            if (mJob.mRoute.mTo != null) {
                mDestinationFavoriteButton.setEnabled(true);

                if (mApp.getFavoritesManager().contains(mJob.mRoute.mTo)) {
                    mDestinationFavoriteButton.setText(R.string.fa_star);
                } else {
                    mDestinationFavoriteButton.setText(R.string.fa_star_o);
                }
            }

            int resid = TextResUtils.getExtendedJobStateToResId(mJob.mState);

            if (CyriDorAppSettings.socialSharingEnabled) {
                mShareFacebookButton.setVisibility(View.VISIBLE);
            } else {
                mShareFacebookButton.setVisibility(View.GONE);
            }

            // The share row is hidden for a canceled job or when no social network is initialised;
            // no shown code makes it visible again.
            if (resid == R.string.job_status_canceled || !Social.hasInitializedSocialNetworks()) {
                mShareButtonsLinearLayout.setVisibility(View.INVISIBLE);
            }

            // The dialog appears only on the update where the state text changes to canceled;
            // oldResId starts at -1, so a job that is already canceled at the first update also
            // triggers it.
            if (oldResId != resid && resid == R.string.job_status_canceled && !userCancel) {
                showRideWasCanceledDialog();
            }
            if (resid == R.string.job_status_closed) {

                mClosedJob = true;


                // Pops the whole back stack, including its first entry, then points the drawer at
                // item 1 before showing the receipt and rating dialog for the closed job.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ((CyriDorBase) getActivity()).resetCurrentFragment();
                ((CyriDorBase) getActivity()).selectDrawerItem(1);

                BookingReceiptRateDialog bookingReceiptRateDialog = new BookingReceiptRateDialog(mApp, getActivity(), mJob);
                bookingReceiptRateDialog.showDialog();
            }

            //Display passenger info only if ride is shared
            if(mJob.getExtra() != null && mJob.getExtra().getJsonClientInfos().length() > 1) {
                mCompanionLayout.setVisibility(View.VISIBLE);
            }
            else {
                mCompanionLayout.setVisibility(View.GONE);
            }

            oldResId = resid;
        }

        // The tracking info row is shown only for an open job in state 1; for no job or a closed
        // job it is gone.
        mTrackRideLayout.setVisibility((isAccepted ? View.VISIBLE : View.GONE));

        //Stretch the map so that map and info fill the whole view
        if ((mMapFrameLayout.getHeight() + mInfoLayout.getHeight()) < getView().getHeight()) {
            // Example: view height 1200, info 500, map 400; since 900 is less than 1200, the map
            // height becomes 700.
            mMapFrameLayout.getLayoutParams().height = getView().getHeight() - mInfoLayout.getHeight();
        }

        mActiveJobPane.refresh();

        // Runs last so the route and markers reflect the job just loaded.
        refreshRoute();
    }

    /**
     * Applies the first vehicle position from the active job tracker only while it targets this
     * job; an empty list invalidates the stored position. When the tracker targets another job, a
     * visible live marker is removed. An unassigned vehicle state also removes the marker, even
     * when a position exists.
     */
    private void updateVehicleLocation() {
        boolean vehicle_target_active = (mApp.getBookerManager().getPendingTracker().getActiveJobTracker().getTargetJobId() == mJobId);

        if (vehicle_target_active) {
            ArrayList<VehicleLocation> vehicles = mApp.getBookerManager().getPendingTracker().getActiveJobTracker().getVehicleLocations();
            if (!vehicles.isEmpty()) {
                mVehicleLocation = vehicles.get(0).mLocation.toCoords();
            } else {
                mVehicleLocation.invalidate();
            }
            // The copy is built from mVehicleLocation, which is invalid when the list was empty;
            // updateMarkerPosition then inactivates the animator instead of moving the marker.
            updateMarkerPosition(new Coords(mVehicleLocation.lon, mVehicleLocation.lat));
        } else if (mMapController.isLiveMarkerVisible()) {
            mMapController.removeLiveMarker();
            mVehicleLocation.invalidate();
        }

        if (mJob != null && TextResUtils.getExtendedJobStateToResId(mJob.mState) == R.string.job_vehicle_unassigned) {
            mMapController.removeLiveMarker();
        }

        updateDistanceInfo();

        mMapController.getMapHandler().refresh();
    }

    private void updateMarkerPosition(Coords loc) {

        // Validity is read from the stored vehicle location, not from the coordinate passed in.
        if (mVehicleLocation.isValid()) {
            mMarkerAnimator.animateTo(loc);
        } else {
            mMarkerAnimator.inactivate();
        }
    }

    /**
     * Animates the shown distance towards the current reference-to-vehicle distance; if either
     * point is invalid the animator is inactivated and the text is not updated.
     */
    public void updateDistanceInfo() {

        if (mReferenceLocation.isValid() && mVehicleLocation.isValid()) {
            double distance = Geo.getDistance(mReferenceLocation, mVehicleLocation);
            mDistanceAnimator.animateTo((float) distance);
        } else {
            mDistanceAnimator.inactivate();
        }
    }

    /**
     * Type 1 reloads the job only while the tracker targets this job; type 2 updates the vehicle
     * position, and other types are ignored.
     */
    @Override
    public void onActiveJobEvent(int type) {

        boolean vehicle_target_active = (mApp.getBookerManager().getPendingTracker().getActiveJobTracker().getTargetJobId() == mJobId);

        switch (type) {
            case 1:
                if (vehicle_target_active) {
                    updateJob();
                }
                break;

            case 2:
                updateVehicleLocation();
                break;
        }
    }

    @Override
    public void onJobsEvent(int type, long job_id) {

        // Every jobs event first runs a full update; a type 1 event whose id is non-zero then runs
        // fullUpdate a second time.
        fullUpdate();

        switch (type) {

            case 1: {

                if (job_id != 0L || job_id == mJobId) {
                    fullUpdate();
                }

                break;
            }
            case 2:
                // Only the stored estimate changes here; the running countdown picks it up on its
                // next one-second tick.
                updateJobTiming();
                break;
        }
    }

    @Override
    public void onVehicleInfoEvent(int type, int vehicle_uid) {

        // Type 1 refetches vehicle and company info for the job's assigned vehicle when a job is
        // loaded, then redraws the pane either way.
        switch (type) {
            case 1:
                if (mJob != null) {
                    mActiveJobPane.setVehicleInfo(mLiveSource.getVehicleInfo(mJob.mCompanyId, mJob.mState.mAssignedVehicle), mLiveSource.getCompanyInfo(mJob.mCompanyId));
                }
                mActiveJobPane.refresh(); // refreshes the vehicle info
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ACTIVITY_ENTER_ADDRESS:

                if (resultCode == Activity.RESULT_OK) {

                    // The picked address arrives as a Parcelable extra; the confirm dialog shows
                    // it in local form under the question.
                    Address addr = data.getParcelableExtra("address");
                    final AddressLocation finishLocation = new AddressLocation(addr);

                    if (addr != null) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getResources().getString(R.string.Are_you_sure_q));

                        alert.setMessage(getResources().getString(R.string.are_you_sure_set_destination) + "\n\n" + finishLocation.stringifyLocal());
                        alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The booking manager's current destination, compared with the
                                // picked address to avoid sending an unchanged destination.
                                com.cyridor.datatypes.ridepoint.Location location = mApp.getBookingManager().getRidePointTo().getLocation();

                                // The picked address counts as the current destination when both
                                // its latitude and its longitude match.
                                if ((location != null) && ((finishLocation.getGeoPoint().getCoords().lat == location.getGeoPoint().getCoords().lat)
                                        && finishLocation.getGeoPoint().getCoords().lon == location.getGeoPoint().getCoords().lon)) {

                                    // An unchanged destination only keeps the requesting flag set;
                                    // no request is made and no progress dialog appears.
                                    mRequestingDestination = true;

                                } else {

                                    // A new destination is stored in the booking manager. The
                                    // progress dialog is shown only if none exists;
                                    // onRouteUpdateSuccess and onRouteUpdateFail dismiss it and
                                    // set the field back to null.
                                    mApp.getBookingManager().setRidePointTo(finishLocation);

                                    if (mProgressDialog == null) {
                                        mProgressDialog = ProgressDialog
                                                .show(getActivity(),
                                                        "",
                                                        getResources().getString(R.string.updating_ppp),
                                                        true,
                                                        false);
                                    }
                                }

                                dialog.dismiss();
                            }
                        });

                        alert.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                        alert.create().show();

                        break;
                    }
                }
                break;
        }
    }

    //Last job state text, so the canceled dialog only shows when the state changes
    private int oldResId = -1;

    /**
     * Event 3 sends the route updater's current route to the booker manager for this job, with
     * mBookerResponseHandler receiving the outcome; every reference is null-checked first and
     * other events are ignored.
     */
    @Override
    public void onRouteUpdateEvent(int eventId) {
        switch (eventId) {
            case 3:

                if (mJob != null && mApp != null) {
                    if (mApp.getBookingManager() != null) {
                        if (mApp.getBookingManager().getRouteUpdater() != null) {
                            if (mApp.getBookingManager().getRouteUpdater().getRoute() != null) {
                                mApp.getBookerManager().updateRoute(mJob.mId, mApp.getBookingManager().getRouteUpdater().getRoute(), mBookerResponseHandler);
                            }
                        }
                    }
                }

                break;
        }
    }

    /**
     * One handler serves both the cancel request and the route update requests from this fragment;
     * the booking and join callbacks do nothing here.
     */
    BookerManager.BookerResponseHandler mBookerResponseHandler = new BookerManager.BookerResponseHandler() {
        @Override
        public void onBookingSuccess(long job_id) {
        }

        @Override
        public int onBookingFail(int error) {
            return error;
        }

        // Logs a successful cancel, hides the progress dialog under the same "cancelRide" key that
        // mCancelJobRunnable showed it with, and shows the confirmation. It then goes back if the
        // back stack has entries, or selects drawer item 2.
        @Override
        public void onCancelSuccess(long job_id) {

            Answers.getInstance().logCustom(new CustomEvent("JobCanceled").putCustomAttribute("Success", Boolean.toString(true)));

            mApp.getInterfaceManager().hideProgressDialog("cancelRide");

            showCancelRideDialog();

            if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                getActivity().onBackPressed();
            else
                ((CyriDorBase)getActivity()).selectDrawerItem(2);
        }

        @Override
        public void onCancelFail(int error) {

            Answers.getInstance().logCustom(new CustomEvent("JobCanceled").putCustomAttribute("Success", Boolean.toString(false)));

            // Resetting the flag means a later cancel from the server side still shows the "your
            // ride was canceled" dialog.
            userCancel = false;

            mApp.getInterfaceManager().hideProgressDialog("cancelRide");
        }

        @Override
        public void onRouteUpdateSuccess(long job_id) {


            // Setting the field to null lets the next destination change show a new progress
            // dialog, since onActivityResult only creates one when the field is null.
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = null;
            }

            // The toast appears only when this screen started the destination change; the flag is
            // then cleared.
            if (mRequestingDestination) {

                Toast.makeText(getActivity()
                        , R.string.destination_has_been_set, Toast.LENGTH_SHORT).show();

                mRequestingDestination = false;
            }
        }

        // Mirrors the success path: the dialog is dismissed and cleared, and a failure toast
        // appears only for a change started here.
        @Override
        public void onRouteUpdateFail(int error) {

            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            }

            if (mRequestingDestination) {

                Toast.makeText(getActivity()
                        , R.string.destination_couldnt_be_set, Toast.LENGTH_SHORT).show();

                mRequestingDestination = false;
            }
        }

        @Override
        public void onJoinJobSuccess(RideShareTicket ticket, ClientJob job) {

        }
    };

    /**
     * Set once when the job state becomes closed and never reset, so updateJob stops syncing the
     * views after closing.
     */
    private boolean mClosedJob = false;

    /**
     * Runs when the user confirms cancelling; with no job loaded it does nothing. Otherwise it
     * sends the cancel request, marks the cancel as the user's own and shows a progress dialog
     * keyed "cancelRide", which both cancel callbacks hide.
     */
    RunnableAlertDialog.AlertRunnable mCancelJobRunnable = new RunnableAlertDialog.AlertRunnable() {
        @Override
        public void run(Object arg) {
            if (mJob != null) {
                mApp.getBookerManager().cancelJob(mJob.mId, mBookerResponseHandler);
                userCancel = true;

                mApp.getInterfaceManager().showProgressDialog("cancelRide", getResources().getString(R.string.cancel), false, null, getResources().getString(R.string.icon_make_booking));
            }
        }
    };

    @Override
    public void onSocialEvent(SocialNetworkIdentifier identifier, SocialEvent event) {
        switch (event) {
        }
    }

    /**
     * Drives the distance text; each value it produces is passed to refreshDistanceText, and the
     * constructor passes 90 to ValueAnimationController.
     */
    class DistanceAnimator extends ValueAnimationController<Float> {
        DistanceAnimator() {
            super(90);
        }

        @Override
        protected void onValueUpdate(Float value) {
            refreshDistanceText(value);
        }
    }

    /**
     * Drives the live vehicle marker; each coordinate it produces is passed to addLiveMarker, and
     * the constructor passes 90 to ValueAnimationController.
     */
    class MarkerAnimator extends ValueAnimationController<Coords> {

        MarkerAnimator() {
            super(90);
        }

        @Override
        protected void onValueUpdate(Coords c) {
            mMapController.addLiveMarker(c);
        }
    }
}
