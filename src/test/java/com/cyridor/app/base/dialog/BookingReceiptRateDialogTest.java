package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.cyridor.app.TestApp;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.server.BookerService;
import com.cyridor.server.JobsService;
import com.cyridor.server.TaxiServer;
import com.cyridor.unicab.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingReceiptRateDialogTest {
    TaxiServer mServer;
    CyriDorBase mActivity;
    BookingReceiptRateDialog mDialog;

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
        TestApp.signIn("anna@example.com");
        CyriDorAppSettings.driverPicturesEnabled = true;
        mActivity = TestApp.launch();
    }

    /** A ride of the signed-in client on the stand-in: taken by vehicle 101 (Anna Karlsson), picked up and closed. */
    ClientJob closedRide(JSONObject rating) throws Exception {
        ClientJob job = ClientJob.createDefault();
        job.mRoute.mFrom = new Coords(24.94, 60.17);
        job.mRoute.mFromText = "Station";
        job.mRoute.mTo = new Coords(24.98, 60.19);
        job.mRoute.mDistance = 5000;
        job.mRoute.mEstDuration = 600;
        job.getExtra().getJsonFare().put("type", 1).put("price", 12).put("currency", "SEK");
        long id = mServer.nextId();
        long client = mServer.sessions.values().iterator().next();
        mServer.jobs.put(id, job.toJSON().put("id", id).put("client_id", client).putOpt("rating", rating));
        JobsService.of(mServer).accept(id, 101);
        JobsService.of(mServer).pickUp(id);
        JobsService.of(mServer).close(id);
        return ClientJob.fromJSON(mServer.jobs.get(id));
    }

    /** Opens the dialog in the running app and waits until its loading overlay has slid away. */
    Dialog open(ClientJob job) {
        mDialog = new BookingReceiptRateDialog(TestApp.app(), mActivity, job);
        mDialog.showDialog();
        assertEquals(View.VISIBLE, view(R.id.alert_dialog_booking_receipt_rate_view_loading).getVisibility());
        TestApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return view(R.id.alert_dialog_booking_receipt_rate_view_loading).getVisibility() == View.GONE;
        });
        return mDialog.getDialog();
    }

    View view(int id) {
        return mDialog.getDialog().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    int litStars() {
        int lit = 0;
        for (int id : new int[] {R.id.starButton0, R.id.starButton1, R.id.starButton2, R.id.starButton3, R.id.starButton4}) {
            lit += shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId() == R.drawable.star_selected ? 1 : 0;
        }
        return lit;
    }

    @Test
    public void receiptShowsDriverPictureRowsAndTheReceiptTotal() throws Exception {
        BookerService.of(mServer).setDriverAvatar(5000, new byte[] {1, 2, 3});
        open(closedRide(null));
        assertEquals("Anna Karlsson", text(R.id.alert_dialog_booking_receipt_rate_text_view_driver_name));
        assertEquals(View.VISIBLE, view(R.id.alert_dialog_booking_receipt_rate_text_view_date).getVisibility());
        // the stand-in's tariff: start 3.00 + 5 km 7.50 + 10 min 3.00, in USD
        assertEquals("$13.50", text(R.id.alert_dialog_booking_receipt_rate_text_view_total_price));
        assertEquals(View.GONE, view(R.id.alert_dialog_booking_receipt_rate_text_view_total_price_currency).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.alert_dialog_booking_receipt_rate_view_receipt).getVisibility());
        assertEquals(5, ((RecyclerView) view(R.id.alert_dialog_booking_receipt_rate_recycler_view_receipt)).getAdapter().getItemCount());
        TestApp.waitFor(() -> ((ImageView) view(R.id.alert_dialog_booking_receipt_rate_image_view_driver_picture)).getDrawable() != null);
    }

    @Test
    public void rateTheRide() throws Exception {
        open(closedRide(null));
        view(R.id.starButton2).performClick();
        assertEquals(3, litStars());
        ((EditText) view(R.id.alert_dialog_booking_receipt_rate_edittext_comment)).setText("Smooth ride");
        view(R.id.alert_dialog_booking_receipt_rate_button_back).performClick();
        assertEquals("Smooth ride", text(R.id.alert_dialog_booking_receipt_rate_textview_uneditable_comment));
        assertEquals(View.GONE, view(R.id.alert_dialog_booking_receipt_rate_cardview_comment).getVisibility());
        view(R.id.starButton4).performClick();
        assertEquals(3, litStars());
        view(R.id.alert_dialog_booking_receipt_rate_button_back).performClick();
        assertFalse(mDialog.getDialog().isShowing());
    }

    @Test
    public void storedRatingsOpenLockedOrAsFailed() throws Exception {
        open(closedRide(new JSONObject().put("rating", 4).put("comment", "Nice")));
        assertEquals(View.VISIBLE, view(R.id.alert_dialog_booking_receipt_rate_text_view_you_rated).getVisibility());
        assertEquals(View.GONE, view(R.id.alert_dialog_booking_receipt_rate_text_view_please_rate).getVisibility());
        view(R.id.starButton0).performClick();
        assertEquals(4, litStars());
        assertEquals("Nice", text(R.id.alert_dialog_booking_receipt_rate_textview_uneditable_comment));

        open(closedRide(new JSONObject().put("rating", 9)));
        assertEquals(View.VISIBLE, view(R.id.alert_dialog_booking_receipt_rate_text_view_load_rate_failed).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.alert_dialog_booking_receipt_rate_linear_layout_rating).getVisibility());
    }

    @Test
    public void emailTheReceipt() throws Exception {
        ClientJob job = closedRide(null);
        open(job);
        view(R.id.alert_dialog_booking_receipt_rate_button_email_receipt).performClick();
        assertTrue(org.robolectric.shadows.ShadowProgressDialog.getLatestDialog().isShowing());
        TestApp.waitFor(() -> "Email sent".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("anna@example.com", mServer.jobs.get(job.mId).getJSONArray("receipt_emails").getString(0));
        assertEquals("true", lastEvent().mAttributes.get("Success"));

        mServer.jobs.remove(job.mId);
        view(R.id.alert_dialog_booking_receipt_rate_button_email_receipt).performClick();
        TestApp.waitFor(() -> "Could not send email".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("false", lastEvent().mAttributes.get("Success"));
    }

    static CustomEvent lastEvent() {
        CustomEvent e = Answers.getInstance().mEvents.get(Answers.getInstance().mEvents.size() - 1);
        assertEquals("EmailReceipt", e.mName);
        return e;
    }

    /** A ride the stand-in does not know (its loads fail), with the given times, fare and price paid. */
    String[] price(int source, String fare, double paid) throws Exception {
        ClientJob job = ClientJob.createDefault();
        job.mId = 999999;
        job.mAccount.mSource = source;
        job.mAccount.mPricePaid = paid;
        job.mStateTimes.mClosed = 1772788500000L;
        JSONObject f = new JSONObject(fare);
        for (String key : new String[] {"type", "price", "currency"}) {
            job.getExtra().getJsonFare().putOpt(key, f.opt(key));
        }
        open(job);
        if (view(R.id.alert_dialog_booking_receipt_rate_view_total_price).getVisibility() != View.VISIBLE) {
            return new String[] {"hidden"};
        }
        boolean below = view(R.id.alert_dialog_booking_receipt_rate_text_view_total_price_currency).getVisibility() == View.VISIBLE;
        return new String[] {text(R.id.alert_dialog_booking_receipt_rate_text_view_total_price),
                below ? text(R.id.alert_dialog_booking_receipt_rate_text_view_total_price_currency) : "inline"};
    }

    void assertPrice(String shown, String below, String[] actual) {
        assertEquals(shown, actual[0]);
        assertEquals(below, actual.length > 1 ? actual[1] : null);
    }

    @Test
    public void priceAndCurrencyRules() throws Exception {
        assertPrice("~ $12.50", "inline", price(18, "{type:0,price:12.5,currency:'usd'}", 0));
        assertPrice("12 kr", "inline", price(18, "{type:1,price:12,currency:'SEK'}", 0));
        assertPrice("7.25", "EUR", price(18, "{type:1,price:7.25,currency:'EUR'}", 0));
        assertPrice("12.50", "price", price(18, "{type:1,price:12.5}", 0));
        assertPrice("$9.50", "inline", price(18, "{type:0,price:12.5,currency:'USD'}", 9500));
        assertPrice("hidden", null, price(18, "{}", 0));
        assertPrice("hidden", null, price(19, "{type:1,price:12.5,currency:'USD'}", 9500));
    }

    @Test
    public void dateLineUsesTheFirstTimeSetInTheJobsZone() throws Exception {
        ClientJob job = ClientJob.createDefault();
        job.mId = 999998;
        job.mStateTimes.mClosed = 1772788500000L;
        job.mStateTimes.mTimeStarted = 1772721000000L - 3600000;
        job.mStateTimes.mTimePickedUp = 1772721000000L;
        open(job);
        assertEquals("March 5, 2026 14:30", text(R.id.alert_dialog_booking_receipt_rate_text_view_date));
        job.mStateTimes.mTimePickedUp = 0;
        job.mScheduledWhen = 0;
        open(job);
        assertEquals("March 5, 2026 13:30", text(R.id.alert_dialog_booking_receipt_rate_text_view_date));
        job.mStateTimes.mTimeStarted = 0;
        open(job);
        assertEquals("March 6, 2026 09:15", text(R.id.alert_dialog_booking_receipt_rate_text_view_date));
    }
}
