/*
 * Robolectric tests for the ride tracker screen, run against the in-process TaxiServer from
 * TestApp with its JobsService standing in for dispatch. book() writes a job straight into the
 * server's jobs map. open() then shows it in a RideTrackerFragment and waits until the fragment is
 * ready. Tests change the job through the dispatch service and call refresh(), then poll with
 * until(), which advances the main looper between checks. offline() points the service base URL at
 * an unreachable port for the duration of a block, to test failure paths.
 */
package com.cyridor.app.base.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.TestApp;
import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.activity.EnterAddressActivity;
import com.cyridor.datatypes.PlaceSuggestion;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.server.FavoritesService;
import com.cyridor.server.JobsService;
import com.cyridor.server.TaxiServer;
import com.cyridor.services.PlaceService;
import com.cyridor.services.ServiceSetup;
import com.cyridor.unicab.app.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RideTrackerTest {
    TaxiServer mServer;
    /**
     * Dispatch-side controls used to move vehicles, accept, pick up, close or cancel jobs.
     */
    JobsService mDispatch;
    CyriDorBase mActivity;
    RideTrackerFragment mTracker;

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
        TestApp.signIn("anna@example.com");
        mDispatch = JobsService.of(mServer);
        mActivity = TestApp.launch();
    }

    /** A job from (60.20, 24.94), over 1 km from the user, to (60.22, 24.96) if asked. */
    long book(boolean destination) throws Exception {
        // Coords takes longitude first, so (24.94, 60.20) is the pickup at lat 60.20, lon 24.94.
        ClientJob job = ClientJob.createDefault();
        job.mRoute.mFrom = new Coords(24.94, 60.20);
        job.mRoute.mFromText = "Station";
        if (destination) {
            job.mRoute.mTo = new Coords(24.96, 60.22);
            job.mRoute.mToText = "Harbour";
            // Six integers form three lat/lon pairs scaled by one million, so the tracker's
            // polyline has three points ending at the destination.
            job.mRoute.mRoutePoints.addAll(Arrays.asList(60200000, 24940000, 60230000, 24930000, 60220000, 24960000));
        }
        // The job gets a fresh server id and the signed-in client's id, so the tracker's refreshes
        // find it as the client's own job.
        long id = mServer.nextId();
        mServer.jobs.put(id, job.toJSON().put("id", id).put("client_id", client())
                .put("state", new JSONObject().put("status", 0x10000).put("state", 0).put("assigned_vehicle", 0)));
        return id;
    }

    /**
     * Uses the first session's value as the client id, which assumes one signed-in session.
     */
    long client() {
        return mServer.sessions.values().iterator().next();
    }

    long open(long id, boolean booked) {
        mTracker = RideTrackerFragment.newInstance(id, booked);
        mActivity.replaceFragment(mTracker);
        // The pickup favourite button being enabled is taken as the sign that the tracker has
        // finished loading the job.
        TestApp.waitFor(() -> mTracker.mPickupFavoriteButton != null && mTracker.mPickupFavoriteButton.isEnabled());
        return id;
    }

    void refresh() {
        // Forces the jobs tracker to poll now, then advances the main looper 3 s so the results
        // and any delayed UI work are applied.
        TestApp.app().getBookerManager().getMyJobsTracker().refresh();
        pass(3000);
    }

    /**
     * Advances the main looper's clock, running posted and delayed tasks due within ms.
     */
    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each poll first advances the looper 100 ms, so conditions that depend on delayed tasks can
     * become true.
     */
    void until(BooleanSupplier condition) {
        TestApp.waitFor(() -> {
            pass(100);
            return condition.getAsBoolean();
        });
    }

    View view(int id) {
        return mTracker.getView().findViewById(id);
    }

    int vis(int id) {
        return view(id).getVisibility();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    GoogleMap map() {
        return mTracker.mMapController.getMap();
    }

    /**
     * Matches markers within 1e-6 degrees, measured as Euclidean distance in lat/lon.
     */
    boolean marker(double lat, double lon) {
        for (Marker m : map().getMarkers()) {
            if (Math.hypot(m.getPosition().latitude - lat, m.getPosition().longitude - lon) < 1e-6) {
                return true;
            }
        }
        return false;
    }

    boolean home() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapSearchFragment;
    }

    /**
     * Returns "" when no alert dialog has been shown yet, so callers can compare titles without
     * null checks.
     */
    String title() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : shadowOf(d).getTitle().toString();
    }

    void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /**
     * Returns the most recently shown ProgressDialog, or null if none has been shown.
     */
    ProgressDialog progress() {
        ProgressDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            last = d instanceof ProgressDialog ? (ProgressDialog) d : last;
        }
        return last;
    }

    /**
     * The base URL is restored after the block, so later steps reach the server again.
     */
    void offline(Runnable r) {
        String base = ServiceSetup.getURL(""); // then unreachable
        ServiceSetup.setBaseURL("http://127.0.0.1:9");
        r.run();
        ServiceSetup.setBaseURL(base);
    }

    String header() {
        return ((CustomToolbar) mActivity.findViewById(R.id.toolbar)).getHeaderText().toString();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void afterBookingShowsSuccessRouteAndFittedCamera() throws Exception {
        // Opening with booked=true shows the booking success dialog, the "Unicab" header and a
        // drawer locked closed.
        open(book(true), true);
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        success.findViewById(R.id.dialog_booking_success_ok).performClick();
        assertFalse(success.isShowing());
        // While the tracker is shown, back does not leave the screen but shows another dialog.
        mActivity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() != success && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unicab", header());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));

        assertEquals(3, map().getPolylines().get(0).getPoints().size());
        assertTrue(marker(60.20, 24.94) && marker(60.22, 24.96));
        // centred on the route's box: lat 60.20..60.23, lon 24.93..24.96
        assertEquals(24.945, map().getCameraPosition().target.longitude, 1e-9);
        // Latitude is checked only within a range around the box midpoint 60.215, because the map
        // projection need not place the arithmetic midpoint at the centre.
        assertTrue(map().getCameraPosition().target.latitude > 60.21 && map().getCameraPosition().target.latitude < 60.22);
        // once the tracker is gone, back no longer shows the dialog
        mActivity.replaceFragment(new android.support.v4.app.Fragment());
        TestApp.idle();
        success = ShadowDialog.getLatestDialog();
        mActivity.onBackPressed();
        // With the tracker replaced, back shows no new dialog, so the latest dialog is still the
        // one captured before.
        assertSame(success, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutDestinationCentresOnThePickup() throws Exception {
        open(book(false), false);
        // Opening with booked=false gives the "Booked ride" header. With no destination, the
        // camera centres on the pickup at zoom 15.
        assertEquals("Booked ride", header());
        assertEquals(60.20, map().getCameraPosition().target.latitude, 1e-9);
        assertEquals(24.94, map().getCameraPosition().target.longitude, 1e-9);
        assertEquals(15, map().getCameraPosition().zoom, 0);
    }

    @Test
    public void followsTheJobFromPendingToClosed() throws Exception {
        long id = open(book(true), false);
        assertEquals(View.VISIBLE, vis(R.id.trackRideCancelButton));
        assertEquals(View.GONE, vis(R.id.act_trackride_calloutinfo_layout));

        // The vehicle stands 0.01° of latitude north of the pickup, about 1.1 km away, which the
        // tracker reports as "1.1 km" and "~2 min".
        mDispatch.moveVehicle(101, 60.21, 24.94);
        mDispatch.accept(id, 101);
        refresh();
        until(() -> vis(R.id.act_trackride_calloutinfo_layout) == View.VISIBLE && marker(60.21, 24.94));
        until(() -> text(R.id.act_trackride_time_text).equals("~2 min") && text(R.id.act_trackride_distance_text).equals("1.1 km"));
        assertEquals(View.INVISIBLE, vis(R.id.act_trackride_time_progress_bar));
        // The pane ends with the destination text, then vehicle and company, then the client's
        // name.
        assertTrue(text(R.id.activeride_aride_pane).endsWith("Harbour\nT101, City Taxi\nAnna Karlsson"));

        // at the pickup the estimate has passed: clamped to 0, spinner
        mDispatch.moveVehicle(101, 60.20, 24.94);
        refresh();
        // Once the vehicle is at the pickup, the old marker position is gone, distance reads "0
        // m", and the time text is empty while a progress spinner shows.
        until(() -> !marker(60.21, 24.94) && text(R.id.act_trackride_distance_text).equals("0 m")
                && text(R.id.act_trackride_time_text).isEmpty());
        assertEquals(View.VISIBLE, vis(R.id.act_trackride_time_progress_bar));

        mDispatch.pickUp(id);
        refresh();
        // After pickup the ride can no longer be cancelled, so the cancel button is hidden.
        until(() -> vis(R.id.trackRideCancelButton) == View.GONE);

        // The dialog count is taken before closing, to prove that closing shows exactly one
        // receipt dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        mDispatch.close(id);
        refresh();
        until(this::home);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView total = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_booking_receipt_rate_text_view_total_price);
        until(total::isShown);
        assertTrue(total.getText().toString().startsWith("$")); // the stand-in's receipt; the job has no fare to estimate
        refresh();
        // A further refresh of the closed job must not show the receipt again.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cancelTheRide() throws Exception {
        long id = open(book(true), false);
        view(R.id.trackRideCancelButton).performClick();
        assertEquals("Cancel ride", title());
        yes();
        until(() -> title().equals("Ride successfully canceled"));
        assertFalse(progress().isShowing());
        // Masks the status with 0xe0000 and expects 0x20000 after the cancel goes through.
        assertEquals(0x20000, mServer.jobs.get(id).getJSONObject("state").getInt("status") & 0xe0000);
        until(this::home);
    }

    @Test
    public void afterAFailedCancelADispatcherCancelIsToldOnce() throws Exception {
        long id = open(book(true), false);
        view(R.id.trackRideCancelButton).performClick();
        // The cancel request fails while offline, and the progress dialog still has to close.
        offline(() -> {
            yes();
            until(() -> !progress().isShowing());
        });
        mDispatch.cancel(id);
        refresh();
        // A cancel made by dispatch is then reported with its own title.
        until(() -> title().equals("Your ride was canceled."));
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        // A short real-time pause separates the two dispatcher cancels.
        Thread.sleep(5);
        mDispatch.cancel(id); // changes the job again
        refresh();
        // The second change to the already-cancelled job must not show a new alert.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == told);
        yes();
        until(this::home);
    }

    @Test
    public void shareTheStatus() throws Exception {
        long id = open(book(true), false);
        view(R.id.shareStatusButton).performClick();
        until(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        // The share button starts a chooser whose wrapped intent carries the job's tracker_token
        // as plain text.
        Intent shared = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals(mServer.jobs.get(id).getString("tracker_token"), shared.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(progress().isShowing());

        // When the token request fails offline, no activity is started.
        offline(() -> {
            view(R.id.shareStatusButton).performClick();
            until(() -> !progress().isShowing());
        });
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void addThePickupToFavorites() throws Exception {
        open(book(true), false);
        // The button shows a white star (U+2606) before saving and a black star (U+2605) after.
        assertEquals("\u2606", text(R.id.pickupFavouriteButton));
        view(R.id.pickupFavouriteButton).performClick();
        assertEquals("Add to favorites?", title());
        yes();
        assertEquals("Added to favorites", toast());
        assertEquals("\u2605", text(R.id.pickupFavouriteButton));
        // The server's favourites for this client must come to hold the pickup text "Station".
        until(() -> FavoritesService.of(mServer).favorites(client()).toString().contains("\"Station\""));
        view(R.id.pickupFavouriteButton).performClick();
        // Saving is not repeated; a second click only shows the "already a favorite" toast.
        assertEquals("This location is already a favorite.", toast());
    }

    @Test
    public void changeTheDestination() throws Exception {
        long id = open(book(true), false);
        // An address with no result keeps the entry activity open and shows a toast, and no
        // confirmation is asked.
        assertFalse(enterAddress("Nowhere").isFinishing());
        assertEquals("No address found", toast());
        enterAddress("airport");
        assertEquals("Are you sure?", title());
        yes();
        ProgressDialog updating = progress();
        until(() -> "The destination has been set.".equals(toast()));
        assertFalse(updating.isShowing());
        // The server's route now holds the found place's name and coordinates, and the map gains a
        // marker at 59.6519, 17.9186.
        assertEquals("City Airport", mServer.jobs.get(id).getJSONObject("route").getString("to_text"));
        assertEquals(59.6519, mServer.jobs.get(id).getJSONObject("route").getJSONObject("to").getDouble("lat"), 1e-9);
        until(() -> marker(59.6519, 17.9186));
        // another place on the airport's latitude is a new destination
        new PlaceService(mActivity).postPlaceSuggestion(new PlaceSuggestion("Airport Hotel", new Coords(17.95, 59.6519)), null, null);
        // A place with the same latitude but a different longitude still counts as a change, so
        // the entry finishes and a confirmation follows.
        until(() -> enterAddress("hotel").isFinishing());
        yes();
        until(() -> "Airport Hotel".equals(mServer.jobs.get(id).optJSONObject("route").optString("to_text")));

        enterAddress("station");
        offline(() -> {
            yes();
            until(() -> "The destination could not be set.".equals(toast()));
        });
        // The failed update shows a new progress dialog, which closes once the failure toast
        // appears.
        assertTrue(progress() != updating && !progress().isShowing());
    }

    /** Types the name into the address entry the tracker opens and hands its answer back. */
    EnterAddressActivity enterAddress(String name) {
        view(R.id.changeDestinationButton).performClick();
        Intent entry = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(EnterAddressActivity.class.getName(), entry.getComponent().getClassName());
        EnterAddressActivity entering = Robolectric.buildActivity(EnterAddressActivity.class, entry).setup().get();
        ((EditText) entering.findViewById(R.id.enter_address_text)).setText(name);
        // Counting toasts first lets the wait end either when the entry finishes with a result or
        // when it reports a new toast.
        int toasts = ShadowToast.shownToastCount();
        entering.findViewById(R.id.enter_address_find).performClick();
        until(() -> entering.isFinishing() || ShadowToast.shownToastCount() > toasts);
        // The entry activity is built separately, so its result code and intent are passed back to
        // the tracker's activity by hand.
        shadowOf(mActivity).receiveResult(entry, shadowOf(entering).getResultCode(), shadowOf(entering).getResultIntent());
        return entering;
    }
}
