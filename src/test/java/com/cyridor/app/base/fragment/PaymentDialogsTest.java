package com.cyridor.app.base.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.TestApp;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.live.VehicleItemMap.VehicleItem;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.PaymentMethodManager.PaymentMethod;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.server.PaymentService;
import com.cyridor.server.TaxiServer;
import com.cyridor.unicab.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentDialogsTest {
    TaxiServer mServer;
    CyriDorBase mActivity;
    BookingFlowFragmentNew mFlow;

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
        TestApp.signIn("anna@example.com");
        mActivity = TestApp.launch();
        CustomLocation from = new CustomLocation();
        from.setName("Main Street 1");
        from.setCoords(new Coords(18.06, 59.33));
        bm().setRidePointFrom(from);
        mActivity.onLocationSet(MapSearchFragment.MapLocationType.DESTINATION);
        TestApp.waitFor(() -> !TestApp.app().getProviderManager().getProviderListItems().isEmpty());
        mFlow = (BookingFlowFragmentNew) mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static BookingManager bm() {
        return TestApp.app().getBookingManager();
    }

    View card() {
        RecyclerView rv = mFlow.mCardsRecyclerView;
        int i = 0;
        while (rv.getAdapter().getItemViewType(i) != BookingFlowFragmentNew$BookingCardType.PAYMENT.ordinal()) {
            i++;
        }
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(i));
        rv.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    /** Chooses the company, taps the payment card and returns the payment dialog's view. */
    View paymentDialog() {
        bm().setProviderListItem(TestApp.app().getProviderManager().getProviderListItems().get(0));
        card().performClick();
        TestApp.idle();
        return mActivity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
    }

    View fragment(String tag) {
        TestApp.idle();
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    ListView bill(View dialog, int row) {
        dialog.findViewById(R.id.payment_bill).performClick();
        ListView list = (ListView) dialog.findViewById(R.id.payment_accounts);
        TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, row, 0);
        return list;
    }

    /** Confirms the booking; returns the instructions of the job the stand-in stored. */
    JSONArray book() throws Exception {
        mFlow.getView().findViewById(R.id.fragment_booking_flow_button_confirm).performClick();
        TestApp.waitFor(() -> !mServer.jobs.isEmpty());
        return tags().getJSONArray("clients").getJSONObject(0).getJSONObject("pay_info").getJSONArray("instructions");
    }

    JSONObject tags() throws Exception {
        return mServer.jobs.values().iterator().next().getJSONObject("extra").getJSONObject("tags");
    }

    String cardText() {
        return ((TextView) card().findViewById(R.id.booking_flow_card_text_view_value)).getText().toString();
    }

    @Test
    public void paymentCardAsksForACompanyOpensTheDialogAndRedraws() {
        card().performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("company"));
        ((android.support.v7.app.AlertDialog) alert).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        TestApp.idle();
        assertFalse(alert.isShowing());
        paymentDialog().findViewById(R.id.payment_cash).performClick();
        assertEquals("Cash", cardText());
        TestApp.app().getPaymentMethodManager().getPaymentMethodSelectionHelper().clear();
        assertEquals("Not set", cardText());
    }

    @Test
    public void cardConditionRules() {
        BookingFlowFragmentNew$BookingCardPayment card = new BookingFlowFragmentNew$BookingCardPayment(mFlow);
        assertTrue(card.isClickable() && !card.areConditionsMet());
        bm().setSelectedVehicle(new VehicleItem(new VehicleInfo(), new Coords(18.06, 59.33)));
        assertFalse(card.isClickable() || card().isClickable());
        assertTrue(card.areConditionsMet());
        bm().setProviderListItem(TestApp.app().getProviderManager().getProviderListItems().get(0));
        assertTrue(card.isClickable() && !card.areConditionsMet());
        TestApp.app().getPaymentMethodManager().getPaymentMethodSelectionHelper().select(PaymentMethod.CASH, null);
        assertTrue(card.areConditionsMet());
    }

    @Test
    public void billVoucherAndETicketTravelInBookOrder() throws Exception {
        View dialog = paymentDialog();
        ListView list = bill(dialog, 1);
        View acme = list.getAdapter().getView(0, null, list), globex = list.getAdapter().getView(1, null, list);
        assertEquals("GLOBEX", ((TextView) globex.findViewById(R.id.account_client_name)).getText().toString());
        assertEquals(0xFF000000, ((ColorDrawable) globex.findViewById(R.id.account_background).getBackground()).getColor());
        assertEquals(0x88000000, ((ColorDrawable) acme.findViewById(R.id.account_background).getBackground()).getColor());
        ((EditText) dialog.findViewById(R.id.payment_voucher)).setText("55");
        ((EditText) dialog.findViewById(R.id.payment_eticket)).setText("ET-1");
        dialog.findViewById(R.id.payment_ok).performClick();
        JSONArray in = book();
        assertEquals("[30,31,10]", "[" + in.getJSONObject(0).getInt("type") + "," + in.getJSONObject(1).getInt("type") + "," + in.getJSONObject(2).getInt("type") + "]");
        assertEquals(55, in.getJSONObject(0).getJSONObject("data").getLong("voucher_id"));
        assertEquals("ET-1", in.getJSONObject(1).getJSONObject("data").getString("code"));
        assertEquals(list.getAdapter().getItemId(1), in.getJSONObject(2).getJSONObject("data").getLong("account_id"));
        assertEquals(10, mServer.jobs.values().iterator().next().getJSONObject("extra").getInt("pay_when"));
    }

    @Test
    public void cardNeedsARegisteredCard() throws Exception {
        paymentDialog().findViewById(R.id.payment_card).performClick();
        View register = fragment("PaymentRegisterCardDialogFragment");
        register.findViewById(R.id.register_card_check).performClick();
        TestApp.waitFor(() -> ((TextView) register.findViewById(R.id.register_card_status)).getText().toString().startsWith("No card"));
        int company = bm().getProviderListItem().mProvider.mDispatchId;
        long id = PaymentService.registerCard(mServer, mServer.sessions.values().iterator().next(), company, bm().getProviderListItem().mCardPayProcessor);
        register.findViewById(R.id.register_card_check).performClick();
        TestApp.waitFor(() -> TestApp.app().getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() == PaymentMethod.CARD);
        JSONObject card = new JSONObject(book().getJSONObject(0).getString("data"));
        assertEquals(id, card.getLong("card_id"));
        assertEquals(1, card.getInt("processor"));
    }

    @Test
    public void accountRequirementsTravelInAccExtra() throws Exception {
        bill(paymentDialog(), 0);
        View req = fragment("PaymentAccountRequirementsDialogFragment");
        assertEquals(View.GONE, req.findViewById(R.id.requirements_project).getVisibility());
        ((EditText) req.findViewById(R.id.requirements_cost_code)).setText("CC-9");
        req.findViewById(R.id.requirements_ok).performClick();
        assertEquals(10, book().getJSONObject(0).getInt("type"));
        assertEquals("CC-9", tags().getJSONObject("acc_extra").getString("cost_code"));
    }
}
