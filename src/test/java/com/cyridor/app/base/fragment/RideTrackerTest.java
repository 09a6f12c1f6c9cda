package com.cyridor.app.base.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyridor.app.TestApp;
import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.activity.EnterAddressActivity;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.map.FixBounds;
import com.cyridor.server.JobsService;
import com.cyridor.server.TaxiServer;
import com.cyridor.services.ServiceSetup;
import com.cyridor.unicab.app.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ride tracker's jobs, opened on a job the stand-in holds and moved by its dispatcher control. */
@RunWith(RobolectricTestRunner.class)
public class RideTrackerTest {
    TaxiServer mServer;
    JobsService mDispatcher;
    CyriDorBase mActivity;
    RideTrackerFragment mTracker;

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
        TestApp.signIn("anna@example.com");
        mDispatcher = JobsService.of(mServer);
        mActivity = TestApp.launch();
    }

    /** A booked job from (60.20, 24.94), more than 1 km from the user, to (60.22, 24.96) or nowhere. */
    long book(boolean destination) throws Exception {
        ClientJob job = ClientJob.createDefault();
        job.mRoute.mFrom = new Coords(24.94, 60.20);
        job.mRoute.mFromText = "Station";
        if (destination) {
            job.mRoute.mTo = new Coords(24.96, 60.22);
            job.mRoute.mToText = "Harbour";
            job.mRoute.mRoutePoints.addAll(Arrays.asList(60200000, 24940000, 60230000, 24930000, 60220000, 24960000));
        }
        long id = mServer.nextId();
        mServer.jobs.put(id, job.toJSON().put("id", id).put("client_id", mServer.sessions.values().iterator().next())
                .put("state", new JSONObject().put("status", 0x10000).put("state", 0).put("assigned_vehicle", 0)));
        return id;
    }

    RideTrackerFragment open(long id, boolean booked) {
        mTracker = RideTrackerFragment.newInstance(id, booked);
        mActivity.replaceFragment(mTracker);
        TestApp.waitFor(() -> mTracker.mPickupFavoriteButton != null && mTracker.mPickupFavoriteButton.isEnabled());
        return mTracker;
    }

    /** The stand-in's news reach the app: its jobs are read again and the tracked job is polled. */
    void refresh() {
        TestApp.app().getBookerManager().getMyJobsTracker().refresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    void until(java.util.function.BooleanSupplier condition) {
        TestApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    View view(int id) {
        return mTracker.getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    GoogleMap map() {
        return mTracker.mMapController.getMap();
    }

    Marker marker(double lat, double lon) {
        for (Marker m : map().getMarkers()) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lon) < 1e-6) {
                return m;
            }
        }
        return null;
    }

    AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    void yes() {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void offline(Runnable r) {
        String base = ServiceSetup.getURL("");
        ServiceSetup.setBaseURL("http://127.0.0.1:9");
        r.run();
        ServiceSetup.setBaseURL(base);
    }

    @Test
    public void afterBookingShowsSuccessRouteAndCameraFittedToTheRoute() throws Exception {
        open(book(true), true);
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        success.findViewById(R.id.dialog_booking_success_ok).performClick();
        assertFalse(success.isShowing());
        mActivity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() != success && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unicab", ((CustomToolbar) mActivity.findViewById(R.id.toolbar)).getHeaderText().toString());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));

        assertEquals(3, map().getPolylines().get(0).getPoints().size());
        assertTrue(marker(60.20, 24.94) != null && marker(60.22, 24.96) != null);
        // the box of the route's points and ends: lat 60.20..60.23, lon 24.93..24.96
        assertEquals(24.945, map().getCameraPosition().target.longitude, 1e-9);
        FixBounds shown = mTracker.mMapController.getMapHandler().getFixBounds();
        assertTrue(shown.minLat <= 60.20 && shown.maxLat >= 60.23 && shown.minLon <= 24.93 && shown.maxLon >= 24.96);
    }

    @Test
    public void withoutDestinationTheCameraCentresOnThePickup() throws Exception {
        open(book(false), false);
        assertEquals("Booked ride", ((CustomToolbar) mActivity.findViewById(R.id.toolbar)).getHeaderText().toString());
        assertEquals(60.20, map().getCameraPosition().target.latitude, 1e-9);
        assertEquals(24.94, map().getCameraPosition().target.longitude, 1e-9);
        assertEquals(15, map().getCameraPosition().zoom, 0);
        assertEquals(2, map().getMarkers().size()); // pickup and my location
    }

    @Test
    public void theScreenFollowsTheJobFromPendingToClosed() throws Exception {
        long id = book(true);
        open(id, false);
        assertEquals(View.VISIBLE, view(R.id.trackRideCancelButton).getVisibility());
        assertEquals(View.GONE, view(R.id.act_trackride_calloutinfo_layout).getVisibility());

        mDispatcher.moveVehicle(101, 60.21, 24.94);
        mDispatcher.accept(id, 101);
        refresh();
        until(() -> view(R.id.act_trackride_calloutinfo_layout).getVisibility() == View.VISIBLE && marker(60.21, 24.94) != null);
        until(() -> text(R.id.act_trackride_time_text).equals("~2 min") && text(R.id.act_trackride_distance_text).equals("1.1 km"));
        assertEquals(View.INVISIBLE, view(R.id.act_trackride_time_progress_bar).getVisibility());
        assertEquals("T101, City Taxi", text(R.id.active_job_pane_vehicle));

        mDispatcher.moveVehicle(101, 60.205, 24.94);
        refresh();
        until(() -> marker(60.205, 24.94) != null && text(R.id.act_trackride_distance_text).equals("556 m"));

        mDispatcher.pickUp(id);
        refresh();
        until(() -> view(R.id.trackRideCancelButton).getVisibility() == View.GONE);

        int shown = ShadowDialog.getShownDialogs().size();
        mDispatcher.close(id);
        refresh();
        until(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapSearchFragment);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        refresh();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void countdownShowsSpinnerWhenThePickupTimeHasPassed() throws Exception {
        long id = book(true);
        open(id, false);
        mDispatcher.moveVehicle(101, 60.20, 24.94);
        mDispatcher.accept(id, 101);
        refresh();
        until(() -> view(R.id.act_trackride_time_text).getVisibility() == View.VISIBLE && marker(60.20, 24.94) != null);
        assertEquals("", text(R.id.act_trackride_time_text));
        assertEquals(View.VISIBLE, view(R.id.act_trackride_time_progress_bar).getVisibility());
    }

    @Test
    public void aCancelByTheDispatcherIsToldOnceAndOkLeaves() throws Exception {
        long id = book(true);
        open(id, false);
        mDispatcher.cancel(id);
        refresh();
        until(() -> alert() != null && title(alert()).equals("Your ride was canceled."));
        AlertDialog told = alert();
        mDispatcher.cancel(id); // the job changes again on the stand-in
        refresh();
        until(() -> true);
        assertTrue(alert() == told);
        yes();
        until(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapSearchFragment);
    }

    @Test
    public void cancelTheRide() throws Exception {
        long id = book(true);
        open(id, false);
        view(R.id.trackRideCancelButton).performClick();
        assertEquals("Cancel ride", title(alert()));
        yes();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        until(() -> alert() != null && title(alert()).equals("Ride successfully canceled"));
        assertEquals(0x20000, mServer.jobs.get(id).getJSONObject("state").getInt("status") & 0xe0000);
        until(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapSearchFragment);
    }

    @Test
    public void aFailedCancelClosesTheProgressAndALaterDispatcherCancelIsStillTold() throws Exception {
        long id = book(true);
        open(id, false);
        view(R.id.trackRideCancelButton).performClick();
        offline(() -> {
            yes();
            Dialog progress = ShadowDialog.getLatestDialog();
            until(() -> !progress.isShowing());
        });
        mDispatcher.cancel(id);
        refresh();
        until(() -> title(alert()).equals("Your ride was canceled."));
    }

    @Test
    public void shareTheStatus() throws Exception {
        long id = book(true);
        open(id, false);
        view(R.id.shareStatusButton).performClick();
        until(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent shared = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals(mServer.jobs.get(id).getString("tracker_token"), shared.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        offline(() -> {
            view(R.id.shareStatusButton).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            until(() -> !progress.isShowing());
        });
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void addThePickupToFavorites() throws Exception {
        open(book(true), false);
        assertEquals("☆", text(R.id.pickupFavouriteButton));
        assertTrue(view(R.id.destinationFavouriteButton).isEnabled());
        view(R.id.pickupFavouriteButton).performClick();
        assertEquals("Add to favorites?", title(alert()));
        yes();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals("★", text(R.id.pickupFavouriteButton));
        until(() -> TestApp.app().getFavoritesManager().contains(new Coords(24.94, 60.20)));
        view(R.id.pickupFavouriteButton).performClick();
        assertEquals("This location is already a favorite.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeTheDestination() throws Exception {
        long id = book(true);
        open(id, false);
        enterAddress(60.25, 24.90);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        until(() -> "The destination has been set.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(60.25, mServer.jobs.get(id).getJSONObject("route").getJSONObject("to").getDouble("lat"), 1e-9);
        until(() -> marker(60.25, 24.90) != null);

        offline(() -> {
            enterAddress(60.26, 24.91);
            until(() -> "The destination could not be set.".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    void enterAddress(double lat, double lon) {
        view(R.id.changeDestinationButton).performClick();
        ShadowActivity.IntentForResult entry = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(EnterAddressActivity.class.getName(), entry.intent.getComponent().getClassName());
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Airport road 1");
        address.setLatitude(lat);
        address.setLongitude(lon);
        shadowOf(mActivity).receiveResult(entry.intent, Activity.RESULT_OK, new Intent().putExtra("address", address));
        assertEquals("Are you sure?", title(alert()));
        yes();
    }
}
