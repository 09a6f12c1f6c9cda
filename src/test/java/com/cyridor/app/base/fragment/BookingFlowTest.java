package com.cyridor.app.base.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.cyridor.app.TestApp;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.PaymentMethodManager.PaymentMethod;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.server.TaxiServer;
import com.cyridor.unicab.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingFlowTest {
    private TaxiServer mServer;
    private CyriDorBase mActivity;
    private BookingFlowFragmentNew mFlow;

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
    }

    private static BookingManager bm() {
        return TestApp.app().getBookingManager();
    }

    private static CustomLocation place(String name, double lat, double lon) {
        CustomLocation l = new CustomLocation();
        l.setName(name);
        l.setCoords(new Coords(lon, lat));
        return l;
    }

    /** Signs in, sets pickup and destination and lets the host open the booking screen. */
    private void open(String email) {
        TestApp.signIn(email);
        mActivity = TestApp.launch();
        bm().setRidePointFrom(place("Main Street 1\nCentre", 59.33, 18.06));
        bm().setRidePointTo(place("Harbour 2", 59.32, 18.08));
        mActivity.onLocationSet(MapSearchFragment.MapLocationType.DESTINATION);
        TestApp.idle();
        mFlow = (BookingFlowFragmentNew) current();
    }

    /** A company from the stand-in's list, chosen on the company card, and cash. */
    private void ready() {
        TestApp.waitFor(() -> !TestApp.app().getProviderManager().getProviderListItems().isEmpty());
        card(BookingFlowFragmentNew$BookingCardType.COMPANY).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestApp.app().getPaymentMethodManager().getPaymentMethodSelectionHelper().select(PaymentMethod.CASH, null);
        TestApp.idle();
    }

    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The card of that type as the list binds it. */
    private View card(BookingFlowFragmentNew$BookingCardType type) {
        RecyclerView.Adapter a = mFlow.mCardsRecyclerView.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            if (a.getItemViewType(i) == type.ordinal()) {
                return holder(mFlow.mCardsRecyclerView, i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static View holder(RecyclerView rv, int position) {
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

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

    private Button button(int id) {
        return (Button) mFlow.getView().findViewById(id);
    }

    private void confirm() {
        button(R.id.fragment_booking_flow_button_confirm).performClick();
    }

    private JSONObject bookedJob() {
        TestApp.waitFor(() -> !mServer.jobs.isEmpty());
        return mServer.jobs.values().iterator().next();
    }

    private JSONObject tags(JSONObject job) throws Exception {
        return job.getJSONObject("extra").getJSONObject("tags");
    }

    @Test
    public void bookingScreenShowsTheCardsAndContinueLeadsToConfirm() {
        open("anna@example.com");
        assertTrue(text(card(BookingFlowFragmentNew$BookingCardType.ROUTE)).contains("From: Main Street 1, Centre|To: Harbour 2|"));
        assertEquals(null, card(BookingFlowFragmentNew$BookingCardType.SELECTED_VEHICLE));
        assertTrue(text(card(BookingFlowFragmentNew$BookingCardType.COMPANY)).contains("Needed before booking"));
        assertEquals(View.GONE, button(R.id.fragment_booking_flow_button_confirm).getVisibility());

        ready();
        TestApp.app().getPaymentMethodManager().getPaymentMethodSelectionHelper().clear();
        TestApp.idle();
        button(R.id.fragment_booking_flow_button_continue).performClick();
        LinearLayoutManager lm0 = (LinearLayoutManager) mFlow.mCardsRecyclerView.getLayoutManager();
        System.out.println("DBG before " + lm0.findFirstVisibleItemPosition() + ".." + lm0.findLastVisibleItemPosition() + " h=" + mFlow.mCardsRecyclerView.getHeight() + " n=" + mFlow.mCardsRecyclerView.getAdapter().getItemCount());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("DBG after " + lm0.findFirstVisibleItemPosition() + ".." + lm0.findLastVisibleItemPosition());
        assertTrue(((LinearLayoutManager) mFlow.mCardsRecyclerView.getLayoutManager()).findLastVisibleItemPosition() >= 6);

        TestApp.app().getPaymentMethodManager().getPaymentMethodSelectionHelper().select(PaymentMethod.CASH, null);
        TestApp.idle();
        assertEquals(View.VISIBLE, button(R.id.fragment_booking_flow_button_confirm).getVisibility());
        assertEquals(View.GONE, button(R.id.fragment_booking_flow_button_continue).getVisibility());
    }

    @Test
    public void confirmBooksTheRideAndOpensTheTracker() throws Exception {
        open("anna@example.com");
        ready();
        confirm();
        assertTrue(dialog().contains("Processing booking"));
        TestApp.waitFor(() -> current() instanceof RideTrackerFragment);
        JSONObject job = bookedJob();
        assertEquals("Main Street 1, Centre", job.getJSONObject("route").getString("from_text"));
        assertEquals(1, tags(job).getInt("passengers"));
        assertEquals(0, tags(job).getJSONArray("clients").getJSONObject(0).getJSONObject("pay_info")
                .getJSONArray("instructions").getJSONObject(0).getInt("type"));
        assertFalse(tags(job).has("nodes"));
        assertTrue(job.has("notify") && job.has("when_text"));
        assertEquals(null, bm().getProviderListItem());
        assertEquals("true", Answers.getInstance().mEvents.get(Answers.getInstance().mEvents.size() - 1).mAttributes.get("Success"));
    }

    @Test
    public void notSignedInConfirmShowsTheSignInScreen() {
        mActivity = TestApp.launch();
        bm().setRidePointFrom(place("Main Street 1", 59.33, 18.06));
        mActivity.onLocationSet(MapSearchFragment.MapLocationType.DESTINATION);
        TestApp.idle();
        mFlow = (BookingFlowFragmentNew) current();
        confirm();
        TestApp.idle();
        assertTrue(current() instanceof SigninFragment);
        assertTrue(mServer.jobs.isEmpty());
    }
}
