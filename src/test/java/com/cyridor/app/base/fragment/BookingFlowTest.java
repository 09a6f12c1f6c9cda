/*
 * Robolectric tests for the booking-flow screen, run against a local TaxiServer. open() starts the
 * server, optionally signs in, launches the app, sets pickup and drop-off, and moves on to the
 * booking flow. ready() then chooses the first company and cash payment. Cards are read by binding
 * fresh view holders through row(), so cards outside the visible area can be checked. text()
 * flattens visible text into a "|"-separated string and dialog() applies it to the newest dialog.
 * Bookings are checked in the server's jobs map, where lastJob() takes the highest id.
 */
package com.cyridor.app.base.fragment;

import android.app.Dialog;
import android.support.v4.app.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.crashlytics.android.answers.Answers;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.BookingManager.SharedRideExtras;
import com.cyridor.app.managers.PaymentMethodManager.*;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.*;
import com.cyridor.server.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Collections;

import static com.cyridor.app.TestApp.*;
import static com.cyridor.app.base.fragment.BookingFlowFragmentNew$BookingCardType.*;
import static com.cyridor.server.BookerService.*;
import static com.cyridor.unicab.app.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingFlowTest {
    private TaxiServer mServer;
    private CyriDorBase mActivity;
    private BookingFlowFragmentNew mFlow;

    private static BookingManager bm() {
        return app().getBookingManager();
    }

    private static PaymentMethodSelectionHelper pay() {
        return app().getPaymentMethodManager().getPaymentMethodSelectionHelper();
    }

    /**
     * Coords takes longitude first, so every place shares longitude 18.06 and differs only in
     * latitude.
     */
    private static CustomLocation place(String name, double lat) {
        CustomLocation l = new CustomLocation();
        l.setName(name);
        l.setCoords(new Coords(18.06, lat));
        return l;
    }

    /**
     * The Answers event list is cleared so the booking event is the first entry later. A null
     * email skips sign-in. A pickup name with a line break is expected to show as "1 Elm, Centre"
     * on the route card and in from_text. onFinished() plus idle() moves to the booking flow, and
     * the cast fails if another fragment is on top.
     */
    private void open(String email) throws Exception {
        mServer = server();
        Answers.getInstance().mEvents.clear();
        if (email != null) {
            signIn(email + "@example.com");
        }
        mActivity = launch();
        bm().setRidePointFrom(place("1 Elm\nCentre", 59.33));
        bm().setRidePointTo(place("Pier", 59.32));
        mActivity.onFinished();
        idle();
        mFlow = (BookingFlowFragmentNew) current();
    }

    /**
     * The company card opens a chooser list in an alert dialog; item 0 is the first provider,
     * which is why the provider list must be non-empty first.
     */
    private void ready() {
        waitFor(() -> !app().getProviderManager().getProviderListItems().isEmpty());
        card(COMPANY).performClick();
        pick(0);
        pay().select(PaymentMethod.CASH, null);
        idle();
    }

    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Scans adapter positions until the view type equals the card type's ordinal. There is no
     * upper bound, so the card type must be present.
     */
    private View card(BookingFlowFragmentNew$BookingCardType type) {
        RecyclerView rv = mFlow.mCardsRecyclerView;
        int i = 0;
        while (rv.getAdapter().getItemViewType(i) != type.ordinal()) {
            i++;
        }
        return row(rv, i);
    }

    /**
     * Creates and binds a new holder directly through the adapter, bypassing layout. The returned
     * view is therefore not the one on screen, and clicks on it go to the bound item's listeners.
     */
    private static View row(RecyclerView rv, int i) {
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(i));
        rv.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    /**
     * Walks the tree depth first, appending each TextView's text plus "|"; buttons are TextViews,
     * which is why "|Select|" can appear. A view that is not VISIBLE drops its whole subtree. For
     * example, a visible layout with texts "A" and "B" gives "A|B|".
     */
    private static String text(View v) {
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return v.getVisibility() == View.VISIBLE ? s.toString() : "";
    }

    /**
     * Returns "" when the newest dialog is no longer showing, so waiting on its text also covers
     * its dismissal.
     */
    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.isShowing() ? text(d.getWindow().getDecorView()) : "";
    }

    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private View view(int id) {
        return mFlow.getView().findViewById(id);
    }

    /**
     * No idle follows the click, so the state right after the click, such as a progress dialog,
     * can still be checked.
     */
    private void confirm() {
        view(fragment_booking_flow_button_confirm).performClick();
    }

    private JSONObject lastJob() {
        waitFor(() -> !mServer.jobs.isEmpty());
        return mServer.jobs.get(Collections.max(mServer.jobs.keySet()));
    }

    private static JSONObject tags(JSONObject job) throws Exception {
        return job.getJSONObject("extra").getJSONObject("tags");
    }

    private JSONObject me() {
        return mServer.clients.get(app().getClientSessionManager().getProfile().mId);
    }

    /**
     * The vehicle has capacity 4 and image type minibus in red. The driver's first and last names
     * let the tests check both the full and the shortened last name.
     */
    private static VehicleItem vehicle() throws Exception {
        return new VehicleItem(VehicleInfo.fromJSON(new JSONObject("{callsign:'Red 1',num:'12',tags:{capacity:4,type:'minibus',color:'red'},"
                + "driver:{first_name:'Eva',last_name:'Lind'}}")), new Coords());
    }

    @Test
    public void screenShowsItsCards() throws Exception {
        open("anna");
        assertTrue(text(card(ROUTE)).contains("From: 1 Elm, Centre\nTo: Pier|"));
        assertTrue(text(card(COMPANY)).contains("Needed before booking"));
        ready();
        pay().select(PaymentMethod.CARD, null);
        card(COMPANY).performClick();
        // After a card payment has been chosen, switching to company 1 is expected to unset the
        // payment and hide the confirm button.
        pick(1); // another company: the card chosen for the first is no choice for it
        assertEquals(View.GONE, view(fragment_booking_flow_button_confirm).getVisibility());
        view(fragment_booking_flow_button_continue).performClick();
        // Continue scrolls the card list; two simulated seconds let the scroll finish before
        // position 6 or later must be visible.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertTrue(((LinearLayoutManager) mFlow.mCardsRecyclerView.getLayoutManager()).findLastVisibleItemPosition() >= 6);
        assertTrue(text(card(PAYMENT)).contains("Not set") && mServer.jobs.isEmpty());
        pay().select(PaymentMethod.CASH, null);
        idle();
        assertEquals(View.VISIBLE, view(fragment_booking_flow_button_confirm).getVisibility());
    }

    @Test
    public void confirmBooksWithTheEnteredDetails() throws Exception {
        open("anna");
        ready();
        card(TIME).performClick();
        // button1 is the positive button; the chosen time is expected to lie in the future and to
        // become the job's scheduled_when.
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        long when = bm().getWhen();
        String[] entered = {"Gate 3", "Ring bell", "SK 123"};
        // List items 0, 1 and 2 of the extra-info chooser are pick-up info, other info and flight.
        // The first two end up as lines in extra.info, and the flight ends up in tags.nodes.from.
        for (int i = 0; i < 3; i++) {
            card(EXTRA).performClick();
            pick(i);
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(dialog_info_entry_edit_text_first)).setText(entered[i]);
            click(d.findViewById(android.R.id.button1));
        }
        confirm();
        assertTrue(dialog().contains("Processing booking"));
        waitFor(() -> current() instanceof RideTrackerFragment);
        JSONObject job = lastJob();
        assertEquals(job.getLong("id"), current().getArguments().getLong("jobId"));
        // No dialog that is still showing may contain "Processing", so the progress dialog must
        // have been dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && text(d.getWindow().getDecorView()).contains("Processing"));
        }
        assertTrue(when > System.currentTimeMillis() && job.getLong("scheduled_when") == when);
        assertEquals("1 Elm, Centre", job.getJSONObject("route").getString("from_text"));
        assertEquals("Pick up info: Gate 3\nOther info: Ring bell", job.getJSONObject("extra").getString("info"));
        assertEquals("{\"from\":{\"flight\":\"SK 123\"}}", tags(job).getJSONObject("nodes").toString());
        assertTrue(tags(job).getInt("passengers") == 1 && job.has("notify") && job.has("when_text") && tags(job).has("pname"));
        assertTrue(tags(job).getString("clients").contains("\"instructions\":[{\"type\":0,"));
        // After a successful booking the provider choice is cleared and one analytics event
        // records Success=true and Hailed=false.
        assertNull(bm().getProviderListItem());
        assertEquals("{Success=true, Hailed=false}", Answers.getInstance().mEvents.get(0).mAttributes.toString());
    }

    @Test
    public void refusalsShowTheirOutcome() throws Exception {
        open("anna");
        // The test expects code 0x10003 to give the incomplete-booking message and 0x90000 the
        // message for an unknown reason.
        mFlow.onBookingFail(0x10003);
        assertTrue(dialog().contains("The booking is incomplete."));
        mFlow.onBookingFail(0x90000);
        assertTrue(dialog().contains("unknown reason"));
        // Adding an account that requires a cost code to the server's client record makes confirm
        // open the account-requirements dialog with a toast instead of booking.
        JSONObject account = new JSONObject("{id:7,requires_cost_code:true}");
        me().getJSONArray("accounts").put(account);
        ready();
        pay().select(PaymentMethod.BILL, BaseAccount.fromJSON(account));
        confirm();
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("PaymentAccountRequirementsDialogFragment") != null);
        assertEquals("A required account field is missing.", ShadowToast.getTextOfLatestToast());
        assertTrue(mServer.jobs.isEmpty());
    }

    @Test
    public void notSignedInAsksToSignIn() throws Exception {
        open(null);
        confirm();
        idle();
        assertTrue(current() instanceof SigninFragment && mServer.jobs.isEmpty());
    }

    @Test
    public void sharedRide() throws Exception {
        open("anna");
        ready();
        // With the shared-ride flag set and 2 passengers, confirm is refused with the job-details
        // message and no job is created.
        SharedRideExtras share = new SharedRideExtras();
        share.mIsSharedRide = true;
        bm().setSharedRideExtras(share);
        bm().setPassengers(2);
        confirm();
        assertTrue(dialog().contains("PLEASE SET ALL JOB DETAILS") && mServer.jobs.isEmpty());
        // A ride from another client is placed on the same route as the current booking, so the
        // one-passenger shared booking sends a share request to job 99 instead of creating a job.
        JSONObject ride = new JSONObject("{id:99,client_id:999,share:{},state:{status:65536}}")
                .put("route", bm().getRouteUpdater().getRoute().toJSON());
        mServer.jobs.put(99L, ride);
        bm().setPassengers(1);
        confirm();
        waitFor(() -> dialog().contains("Waiting for verification"));
        assertEquals(1, ride.getJSONArray("share_requests").length());
    }

    @Test
    public void selectedVehicleGetsTheOffer() throws Exception {
        // Round i sends a request to the selected vehicle, answers it with replies[i] and waits
        // for answers[i]; only the third round uses hailing.
        String[] answers = {"Unable to serve request", "No response", "Ride request sent"};
        int[] replies = {OFFER_DECLINED, OFFER_TIMEOUT, OFFER_ACCEPTED};
        open("anna");
        bm().setPassengers(3);
        for (int i = 0; i < 3; i++) {
            // n is a final copy of the counter because the lambdas below need an effectively final
            // value.
            final int n = i + 1;
            bm().setSelectedVehicle(vehicle());
            bm().setHailing(i == 2);
            confirm();
            assertTrue(dialog().contains("Sending request to driver"));
            waitFor(() -> mServer.jobs.size() == n);
            BookerService.of(mServer).answerOffer(lastJob().getLong("id"), replies[i]);
            waitFor(() -> dialog().contains(answers[n - 1]));
        }
        // The job is expected to carry 1 passenger although 3 were set, and the selected vehicle
        // to be cleared after the offer.
        assertTrue(tags(lastJob()).getInt("passengers") == 1 && bm().getSelectedVehicle() == null);
        bm().setHailing(false);
        // An empty pickup together with a selected vehicle must end in the incomplete-booking
        // message.
        bm().setRidePointFrom(new CustomLocation());
        bm().setSelectedVehicle(vehicle());
        confirm();
        waitFor(() -> dialog().contains("The booking is incomplete."));
    }

    @Test
    public void phoneVerification() throws Exception {
        // Confirming as this client leads to phone verification first.
        open("ben");
        confirm();
        waitFor(() -> current() instanceof VerificationFragment);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        String tag = "CountrySelectionDialog";
        View screen = current().getView(), country = screen.findViewById(fragment_verification_button_country);
        // A second click on the country button must keep the same dialog instance, and the close
        // button removes it.
        click(country);
        DialogFragment d = (DialogFragment) fm.findFragmentByTag(tag);
        click(country);
        assertSame(d, fm.findFragmentByTag(tag));
        click(d.getView().findViewById(dialog_country_selection_close_button));
        assertNull(fm.findFragmentByTag(tag));
        click(country);
        d = (DialogFragment) fm.findFragmentByTag(tag);
        RecyclerView rv = (RecyclerView) d.getView().findViewById(dialog_country_selection_recycler);
        int i = 0;
        while (!text(row(rv, i)).equals("Sweden|")) {
            i++;
        }
        click(row(rv, i));
        ((EditText) screen.findViewById(fragment_verification_edit_text_phone)).setText("070-123 45 67");
        screen.findViewById(fragment_verification_button_save).performClick();
        waitFor(() -> current() == mFlow);
        assertEquals("+46701234567", me().getString("phone"));
        confirm();
        waitFor(() -> current() instanceof RideTrackerFragment);
    }

    @Test
    public void vehicleDetails() throws Exception {
        // With the full-last-name setting on the dialog shows the whole last name; it is turned
        // off later for the short form.
        CyriDorAppSettings.driverFullLastName = true;
        open("anna");
        VehicleItem item = vehicle();
        bm().setSelectedVehicle(item);
        BookerService.of(mServer).setDriverAvatar(0, new byte[1]);
        card(SELECTED_VEHICLE).performClick();
        assertTrue(dialog().contains("Eva Lind|#12|Red 1|Has seats for 4 people|") && !dialog().contains("|Select|"));
        Dialog d = ShadowDialog.getLatestDialog();
        ImageView avatar = (ImageView) d.findViewById(alert_dialog_vehicle_selection_image_view_driver);
        waitFor(() -> avatar.isShown() && avatar.getDrawable() != null);
        // The vehicle picture must be the same Bitmap instance as the image source's cached pack
        // for minibus and red.
        assertSame(app().getLiveManager().getImageSource().getBitmapPack("minibus", "red").mFull,
                ((android.graphics.drawable.BitmapDrawable) ((ImageView) d.findViewById(alert_dialog_vehicle_selection_image_view_vehicle)).getDrawable()).getBitmap());
        click(ShadowDialog.getLatestDialog().findViewById(alert_dialog_vehicle_selection_button_deselect));
        assertNull(bm().getSelectedVehicle());
        CyriDorAppSettings.driverFullLastName = false;
        // A capacity of 0 removes the seats line, and with the setting off the last name is
        // shortened to its initial and a dot.
        item.mVehicleInfo.mTags.put("capacity", 0);
        mFlow.showVehicleSelectionAlert(item);
        assertTrue(dialog().contains("Eva L.|") && !dialog().contains("seats"));
        ShadowDialog.getLatestDialog().findViewById(alert_dialog_vehicle_selection_button_select).performClick();
        assertEquals(item, bm().getSelectedVehicle());
    }
}
