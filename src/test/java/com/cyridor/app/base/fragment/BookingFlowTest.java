package com.cyridor.app.base.fragment;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.crashlytics.android.answers.Answers;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.app.managers.BookingManager;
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

/** The booking screen's jobs, through the running app and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookingFlowTest {
    private static final String ANNA = "anna@example.com";
    private TaxiServer mServer;
    private CyriDorBase mActivity;
    private BookingFlowFragmentNew mFlow;

    @Before
    public void setUp() throws Exception {
        mServer = server();
    }

    private static BookingManager bm() {
        return app().getBookingManager();
    }

    private static PaymentMethodSelectionHelper pay() {
        return app().getPaymentMethodManager().getPaymentMethodSelectionHelper();
    }

    private static CustomLocation place(String name, double lat) {
        CustomLocation l = new CustomLocation();
        l.setName(name);
        l.setCoords(new Coords(18.06, lat));
        return l;
    }

    /** Signs in (unless null) and sets pickup and destination: the host opens the booking screen. */
    private void open(String email) {
        if (email != null) {
            signIn(email);
        }
        mActivity = launch();
        bm().setRidePointFrom(place("Main Street 1\nCentre", 59.33));
        bm().setRidePointTo(place("Harbour 2", 59.32));
        mActivity.onLocationSet(MapSearchFragment.MapLocationType.DESTINATION);
        idle();
        mFlow = (BookingFlowFragmentNew) current();
    }

    /** The stand-in's first company, chosen on the company card, and cash. */
    private void ready() {
        waitFor(() -> !app().getProviderManager().getProviderListItems().isEmpty());
        card(COMPANY).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pay().select(PaymentMethod.CASH, null);
        idle();
    }

    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(container);
    }

    private View card(BookingFlowFragmentNew$BookingCardType type) {
        RecyclerView rv = mFlow.mCardsRecyclerView;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (rv.getAdapter().getItemViewType(i) == type.ordinal()) {
                return row(rv, i);
            }
        }
        return null;
    }

    /** The row at that position as the list binds it. */
    private static View row(RecyclerView rv, int i) {
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(i));
        rv.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    /** The texts shown in the view, each followed by "|". */
    private static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? text(d.getWindow().getDecorView()) : "";
    }

    private View view(int id) {
        return mFlow.getView().findViewById(id);
    }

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

    private JSONObject client(String email) {
        return mServer.clients.values().stream().filter(c -> c.optString("email").equals(email)).findFirst().get();
    }

    private static VehicleItem vehicle() throws Exception {
        return new VehicleItem(VehicleInfo.fromJSON(new JSONObject("{uid:5,vehicle_id:12,callsign:'Red 1',num:'12',"
                + "tags:{type:'sedan',color:'red',capacity:4},driver:{first_name:'Eva',last_name:'Lind'}}")), new Coords());
    }

    @Test
    public void screenShowsTheCardsAndContinueLeadsToConfirm() {
        open(ANNA);
        assertTrue(text(card(ROUTE)).contains("From: Main Street 1, Centre\nTo: Harbour 2|"));
        assertNull(card(SELECTED_VEHICLE));
        assertTrue(text(card(COMPANY)).contains("Needed before booking"));
        ready();
        pay().clear();
        idle();
        assertEquals(View.GONE, view(fragment_booking_flow_button_confirm).getVisibility());
        view(fragment_booking_flow_button_continue).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((LinearLayoutManager) mFlow.mCardsRecyclerView.getLayoutManager()).findLastVisibleItemPosition() >= 6);
        pay().select(PaymentMethod.CASH, null);
        idle();
        assertEquals(View.GONE, view(fragment_booking_flow_button_continue).getVisibility());
        assertEquals(View.VISIBLE, view(fragment_booking_flow_button_confirm).getVisibility());
    }

    /** Also the details entered elsewhere: pick-up info (501), info (502), flight numbers (503). */
    @Test
    public void confirmBooksTheEnteredDetailsAndOpensTheTracker() throws Exception {
        open(ANNA);
        ready();
        String[] entered = {"Gate 3", "Ring bell", "SK 123"};
        for (int i = 0; i < 3; i++) {
            card(EXTRA).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(dialog_info_entry_edit_text_first)).setText(entered[i]);
            ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(text(card(INFO)).contains("Pick up info: Gate 3\nRing bell"));
        assertTrue(text(card(EXTRA)).contains("Flight at pickup: SK 123"));
        confirm();
        assertTrue(dialog().contains("Processing booking"));
        waitFor(() -> current() instanceof RideTrackerFragment);
        JSONObject job = lastJob();
        assertEquals("Main Street 1, Centre", job.getJSONObject("route").getString("from_text"));
        assertEquals("Pick up info: Gate 3\nOther info: Ring bell", job.getJSONObject("extra").getString("info"));
        assertEquals("{\"from\":{\"flight\":\"SK 123\"}}", tags(job).getJSONObject("nodes").toString());
        assertTrue(tags(job).getInt("passengers") == 1 && job.has("notify") && job.has("when_text"));
        assertNull(bm().getProviderListItem());
        assertEquals("true", Answers.getInstance().mEvents.get(Answers.getInstance().mEvents.size() - 1).mAttributes.get("Success"));
    }

    @Test
    public void refusalsShowTheBookersTextOrTheRequirementsDialog() throws Exception {
        open(ANNA);
        mFlow.onBookingFail(0x10003);
        assertTrue(dialog().contains("The booking is incomplete."));
        mFlow.onBookingFail(0x90000);
        assertTrue(dialog().contains("unknown reason"));
        JSONObject account = new JSONObject("{id:7,cname:'Acme',requires_cost_code:true}");
        client(ANNA).getJSONArray("accounts").put(account);
        ready();
        pay().select(PaymentMethod.BILL, BaseAccount.fromJSON(account));
        confirm();
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("PaymentAccountRequirementsDialogFragment") != null);
        assertEquals("A required account field is missing.", ShadowToast.getTextOfLatestToast());
        assertTrue(mServer.jobs.isEmpty());
    }

    @Test
    public void notSignedInConfirmShowsTheSignInScreen() {
        open(null);
        confirm();
        idle();
        assertTrue(current() instanceof SigninFragment && mServer.jobs.isEmpty());
    }

    @Test
    public void sharedRideNeedsOnePassengerAndAJoinWaitsForVerification() throws Exception {
        open(ANNA);
        ready();
        BookingManager.SharedRideExtras share = new BookingManager.SharedRideExtras();
        share.mIsSharedRide = true;
        bm().setSharedRideExtras(share);
        bm().setPassengers(2);
        confirm();
        assertTrue(dialog().contains("PLEASE SET ALL JOB DETAILS") && mServer.jobs.isEmpty());
        JSONObject ride = new JSONObject("{id:99,client_id:999,share:{},state:{status:65536}}")
                .put("route", bm().getRouteUpdater().getRoute().toJSON());
        mServer.jobs.put(99L, ride);
        bm().setPassengers(1);
        confirm();
        waitFor(() -> dialog().contains("Waiting for verification"));
        assertEquals(1, ride.getJSONArray("share_requests").length());
    }

    @Test
    public void aSelectedVehicleGetsTheOfferAndTheDriversAnswer() throws Exception {
        String[] answers = {"Ride request sent", "Unable to serve request", "No response"};
        int[] replies = {OFFER_ACCEPTED, OFFER_DECLINED, OFFER_TIMEOUT};
        open(ANNA);
        bm().setPassengers(3);
        for (int i = 0; i < 3; i++) {
            final int n = i + 1;
            bm().setSelectedVehicle(vehicle());
            bm().setHailing(i == 2);
            confirm();
            assertTrue(dialog().contains("Sending request to driver"));
            waitFor(() -> mServer.jobs.size() == n);
            BookerService.of(mServer).answerOffer(lastJob().getLong("id"), replies[i]);
            waitFor(() -> dialog().contains(answers[n - 1]));
        }
        assertTrue(tags(lastJob()).getInt("passengers") == 1 && bm().getSelectedVehicle() == null);
        bm().setHailing(false);
        bm().setRidePointFrom(new CustomLocation());
        bm().setSelectedVehicle(vehicle());
        confirm();
        waitFor(() -> dialog().contains("The booking is incomplete."));
    }

    @Test
    public void phoneVerificationStoresTheNumberAndTheBookingGoesThrough() throws Exception {
        open("ben@example.com");
        ready();
        confirm();
        waitFor(() -> current() instanceof VerificationFragment);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        String tag = "CountrySelectionDialog";
        View screen = current().getView(), country = screen.findViewById(fragment_verification_button_country);
        country.performClick();
        idle();
        DialogFragment d = (DialogFragment) fm.findFragmentByTag(tag);
        d.show(fm, tag);
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        d.getView().findViewById(dialog_country_selection_close_button).performClick();
        idle();
        assertNull(fm.findFragmentByTag(tag));
        country.performClick();
        idle();
        RecyclerView rv = (RecyclerView) ((DialogFragment) fm.findFragmentByTag(tag)).getView().findViewById(dialog_country_selection_recycler);
        int i = 0;
        while (!text(row(rv, i)).equals("Sweden|")) {
            i++;
        }
        row(rv, i).performClick();
        idle();
        assertEquals("Sweden|", text(country));
        ((EditText) screen.findViewById(fragment_verification_edit_text_phone)).setText("070-123 45 67");
        screen.findViewById(fragment_verification_button_save).performClick();
        waitFor(() -> current() == mFlow);
        assertEquals("+46701234567", client("ben@example.com").getString("phone"));
        confirm();
        waitFor(() -> current() instanceof RideTrackerFragment);
    }

    @Test
    public void selectedVehicleCardShowsTheVehicleDetails() throws Exception {
        CyriDorAppSettings.driverFullLastName = true;
        open(ANNA);
        VehicleItem item = vehicle();
        bm().setSelectedVehicle(item);
        idle();
        card(SELECTED_VEHICLE).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(dialog().contains("Eva Lind|#12|Red 1|Has seats for 4 people|"));
        assertEquals(View.GONE, d.findViewById(alert_dialog_vehicle_selection_button_select).getVisibility());
        d.findViewById(alert_dialog_vehicle_selection_button_deselect).performClick();
        idle();
        assertNull(bm().getSelectedVehicle());
        CyriDorAppSettings.driverFullLastName = false;
        item.mVehicleInfo.mTags.put("capacity", 0);
        mFlow.showVehicleSelectionAlert(item);
        d = ShadowDialog.getLatestDialog();
        assertTrue(dialog().contains("Eva L.|") && !dialog().contains("seats"));
        d.findViewById(alert_dialog_vehicle_selection_button_select).performClick();
        assertEquals(item, bm().getSelectedVehicle());
    }
}
