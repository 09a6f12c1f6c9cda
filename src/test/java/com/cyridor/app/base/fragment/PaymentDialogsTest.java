/*
 * Robolectric tests for the payment part of the booking flow, run against the in-process
 * TaxiServer from TestApp. setUp signs in, sets a pickup, opens the booking flow and waits for
 * providers. Helpers then drive the UI in order: company() picks the first provider, card()
 * rebinds the payment card, payment() opens the payment dialog, and bill() chooses an account.
 * booked() confirms the booking and reads the job the server stored. instruction() flattens one
 * payment instruction into "type data" text so that each test can check the order and content of
 * what was sent.
 */
package com.cyridor.app.base.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.TestApp;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.server.PaymentService;
import com.cyridor.server.TaxiServer;
import com.cyridor.unicab.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Anna's accounts on the stand-in: Acme Corp (needs a cost code), Globex. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDialogsTest {
    /**
     * Server whose jobs map receives the confirmed booking and whose sessions give the signed-in
     * client id.
     */
    TaxiServer mServer;
    CyriDorBase mActivity;
    BookingFlowFragmentNew mFlow;
    BookingManager mBm;
    /**
     * Selection helper shared with the booking flow; tests read and clear the chosen method
     * through it.
     */
    PaymentMethodManager.PaymentMethodSelectionHelper mPay;

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
        TestApp.signIn("anna@example.com");
        mActivity = TestApp.launch();
        mBm = TestApp.app().getBookingManager();
        mPay = TestApp.app().getPaymentMethodManager().getPaymentMethodSelectionHelper();
        CustomLocation from = new CustomLocation();
        from.setName("Main Street 1");
        from.setCoords(new Coords(18.06, 59.33));
        mBm.setRidePointFrom(from);
        // Reporting a set destination moves the activity to the booking flow fragment, which setUp
        // then finds in R.id.container.
        mActivity.onLocationSet(MapSearchFragment.MapLocationType.DESTINATION);
        // Waits for providers to load, because company() takes item 0 of this list and would fail
        // on an empty one.
        TestApp.waitFor(() -> !TestApp.app().getProviderManager().getProviderListItems().isEmpty());
        mFlow = (BookingFlowFragmentNew) mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    /**
     * Scans view types from position 0 up to the first PAYMENT card, then creates and binds a
     * fresh holder. Because of this, each call reflects the current selection rather than a view
     * the RecyclerView already laid out.
     */
    View card() {
        RecyclerView.Adapter a = mFlow.mCardsRecyclerView.getAdapter();
        int i = 0;
        while (a.getItemViewType(i) != BookingFlowFragmentNew$BookingCardType.PAYMENT.ordinal()) {
            i++;
        }
        RecyclerView.ViewHolder h = a.createViewHolder(mFlow.mCardsRecyclerView, a.getItemViewType(i));
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    void company() {
        mBm.setProviderListItem(TestApp.app().getProviderManager().getProviderListItems().get(0));
    }

    /**
     * Lets pending work run first, so the fragment added by the last click can be found by its
     * tag.
     */
    View shown(String tag) {
        TestApp.idle();
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    View payment() {
        company();
        card().performClick();
        return shown("dialog");
    }

    /**
     * Opens billing and waits until exactly two accounts have loaded before clicking the row. Row
     * 0 is the account that needs a cost code; row 1 needs none.
     */
    ListView bill(View dialog, int row) {
        dialog.findViewById(R.id.payment_bill).performClick();
        ListView list = (ListView) dialog.findViewById(R.id.payment_accounts);
        TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, row, 0);
        return list;
    }

    /**
     * Confirms the booking and returns the "extra" of the first stored job, so each test must
     * leave only one job on the server.
     */
    JSONObject booked() {
        mFlow.getView().findViewById(R.id.fragment_booking_flow_button_confirm).performClick();
        TestApp.waitFor(() -> !mServer.jobs.isEmpty());
        return mServer.jobs.values().iterator().next().optJSONObject("extra");
    }

    /**
     * Takes the first client's pay_info instruction at index i and returns its integer type, a
     * space, then its data, for example "30 {\"voucher_id\":55}".
     */
    static String instruction(JSONObject extra, int i) throws Exception {
        JSONObject in = extra.getJSONObject("tags").getJSONArray("clients").getJSONObject(0).getJSONObject("pay_info")
                .getJSONArray("instructions").getJSONObject(i);
        return in.getInt("type") + " " + in.opt("data");
    }

    @Test
    public void paymentCardAsksForACompanyOrOpensTheDialog() {
        // No company has been chosen yet, so clicking the card shows an alert that asks for one
        // instead of the payment dialog.
        card().performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(text(alert.getWindow().getDecorView(), android.R.id.message).contains("company"));
        ((AlertDialog) alert).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        TestApp.idle();
        assertFalse(alert.isShowing());
        payment().findViewById(R.id.payment_cash).performClick();
        assertEquals("Payment\nCash", text(card(), R.id.booking_flow_card_text_view_value));
        // Clearing the shared helper is enough to reset the card text, because card() rebinds it
        // on every call.
        mPay.clear();
        assertEquals("Payment\nNot set", text(card(), R.id.booking_flow_card_text_view_value));
    }

    @Test
    public void cardConditionRules() { // a vehicle without a company: no payment options, nothing to click or choose
        // Collects isClickable and areConditionsMet as pairs at four stages: "true false" before a
        // vehicle, "false true" for a vehicle without a company, "true false" once a company is
        // set, and "true true" after cash is chosen.
        BookingFlowFragmentNew$BookingCardPayment c = new BookingFlowFragmentNew$BookingCardPayment(mFlow);
        String rules = c.isClickable() + " " + c.areConditionsMet();
        mBm.setSelectedVehicle(new VehicleItem(new VehicleInfo(), new Coords(18.06, 59.33)));
        // Checks both the card object and the bound view, so the stage only reads false if neither
        // can be clicked.
        rules += ", " + (c.isClickable() || card().isClickable()) + " " + c.areConditionsMet();
        company();
        rules += ", " + c.isClickable() + " " + c.areConditionsMet();
        mPay.select(PaymentMethodManager.PaymentMethod.CASH, null);
        assertEquals("true false, false true, true false, true true", rules + ", " + c.isClickable() + " " + c.areConditionsMet());
    }

    @Test
    public void billVoucherAndETicketTravelInBookOrder() throws Exception {
        View dialog = payment();
        // Row 1 selects the second account, which opens no requirements dialog.
        ListView list = bill(dialog, 1);
        // Adapter views are built fresh for each row, so their backgrounds show the selection
        // state the adapter holds.
        View acme = list.getAdapter().getView(0, null, list), globex = list.getAdapter().getView(1, null, list);
        assertEquals("GLOBEX", text(globex, R.id.account_client_name));
        assertEquals(0xFF000000, ((ColorDrawable) globex.findViewById(R.id.account_background).getBackground()).getColor()); // selected
        assertEquals(0x88000000, ((ColorDrawable) acme.findViewById(R.id.account_background).getBackground()).getColor());
        type(dialog, R.id.payment_voucher, "55");
        type(dialog, R.id.payment_eticket, "ET-1");
        dialog.findViewById(R.id.payment_ok).performClick();
        JSONObject extra = booked();
        // The voucher and e-ticket come first in the order they are typed, and the account
        // instruction follows at index 2, carrying the adapter's item id for row 1.
        assertEquals("30 {\"voucher_id\":55}", instruction(extra, 0));
        assertEquals("31 {\"code\":\"ET-1\"}", instruction(extra, 1));
        assertEquals("10 {\"account_id\":" + list.getAdapter().getItemId(1) + "}", instruction(extra, 2));
        assertEquals(10, extra.getInt("pay_when"));
    }

    @Test
    public void cardNeedsACardRegisteredWithTheBillingService() throws Exception {
        payment().findViewById(R.id.payment_card).performClick();
        View register = shown("PaymentRegisterCardDialogFragment");
        register.findViewById(R.id.register_card_check).performClick();
        // The first check runs before any card is registered, so the status must report no card.
        TestApp.waitFor(() -> text(register, R.id.register_card_status).startsWith("No card"));
        // Registers a card for the signed-in session and the chosen provider's dispatch id with
        // processor 1. The returned id must appear in the booked instruction.
        long id = PaymentService.registerCard(mServer, mServer.sessions.values().iterator().next(), mBm.getProviderListItem().mProvider.mDispatchId, 1);
        register.findViewById(R.id.register_card_check).performClick();
        // The second check finds the registered card and switches the shared selection to CARD.
        TestApp.waitFor(() -> mPay.getPaymentMethod() == PaymentMethodManager.PaymentMethod.CARD);
        String card = instruction(booked(), 0);
        assertTrue(card, card.startsWith("20 {") && card.contains("\"card_id\":" + id + ",\"processor\":1"));
    }

    @Test
    public void accountRequirementsTravelInAccExtra() throws Exception {
        // Row 0 is the account that requires a cost code, so the requirements dialog opens.
        bill(payment(), 0);
        View req = shown("PaymentAccountRequirementsDialogFragment");
        // Only the cost code field is shown for this account; the project field stays hidden.
        assertEquals(View.GONE, req.findViewById(R.id.requirements_project).getVisibility());
        type(req, R.id.requirements_cost_code, "CC-9");
        req.findViewById(R.id.requirements_ok).performClick();
        JSONObject extra = booked();
        assertTrue(instruction(extra, 0).startsWith("10 "));
        // The cost code is sent in the tags' acc_extra object, separately from the account
        // instruction.
        assertEquals("CC-9", extra.getJSONObject("tags").getJSONObject("acc_extra").getString("cost_code"));
    }
}
