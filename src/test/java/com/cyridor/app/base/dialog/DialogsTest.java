/*
 * Robolectric tests for two dialogs: the receipt-and-rating dialog for a finished ride, and the
 * promo-code share dialog. Before each test a fresh local TaxiServer is started, a client signs in
 * and the main activity is launched. ride() stores a closed job on that server, and open() shows
 * the receipt dialog for it and waits until loading ends. Views are then found by short names that
 * v() expands to resource ids. The mDialog field holds whichever dialog open() or promo() captured
 * last, so every lookup by v() and text() reads that dialog.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.cyridor.app.TestApp;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.server.BookerService;
import com.cyridor.server.JobsService;
import com.cyridor.server.TaxiServer;
import com.cyridor.unicab.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    TaxiServer mServer;
    CyriDorBase mActivity;
    Dialog mDialog;

    /**
     * The order matters: server() sets the base URL and clears the session token that signIn()
     * then uses. The activity is launched after sign-in so it starts with an open session.
     */
    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
        TestApp.signIn("anna@example.com");
        mActivity = TestApp.launch();
    }

    /**
     * Names with "r_" get the receipt-rate prefix and names with "p_" get the promo-share prefix;
     * any other name is used as is. For example "r_view_loading" becomes
     * "alert_dialog_booking_receipt_rate_view_loading". The id is looked up by name through
     * getIdentifier.
     */
    View v(String name) {
        String id = name.startsWith("r_") ? "alert_dialog_booking_receipt_rate_" + name.substring(2)
                : name.startsWith("p_") ? "alert_dialog_promo_code_share_" + name.substring(2) : name;
        return mDialog.findViewById(mActivity.getResources().getIdentifier(id, "id", mActivity.getPackageName()));
    }

    String text(String name) {
        return ((TextView) v(name)).getText().toString();
    }

    /** Anna's ride on the stand-in: 12 SEK fixed fare, 5 km, 10 min; driven by Anna Karlsson, closed. */
    ClientJob ride(JSONObject rating) throws Exception {
        // The job has 5000 m distance, 600 s estimated duration and a fixed 12 SEK fare. Its
        // client_id is the first value in the server's session map, so it assumes the one session
        // opened in setUp. The job is then accepted with 101 and closed on the server.
        ClientJob job = ClientJob.createDefault();
        job.mRoute.mDistance = 5000;
        job.mRoute.mEstDuration = 600;
        job.getExtra().getJsonFare().put("type", 1).put("price", 12).put("currency", "SEK");
        long id = mServer.nextId();
        // putOpt skips a null value, so ride(null) stores a job with no "rating" key at all.
        mServer.jobs.put(id, job.toJSON().put("id", id).put("client_id", mServer.sessions.values().iterator().next()).putOpt("rating", rating));
        JobsService.of(mServer).accept(id, 101);
        JobsService.of(mServer).close(id);
        // The job is read back after close() so the returned ClientJob carries the state the
        // server set.
        return ClientJob.fromJSON(mServer.jobs.get(id));
    }

    /**
     * The loading view must be visible right after showDialog. Each polling round then advances
     * the simulated main-looper clock by 100 ms, so delayed posts run, until that view is GONE.
     */
    void open(ClientJob job) {
        new BookingReceiptRateDialog(TestApp.app(), mActivity, job).showDialog();
        mDialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, v("r_view_loading").getVisibility());
        TestApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return v("r_view_loading").getVisibility() == View.GONE;
        });
    }

    /**
     * Counts how many of the five star buttons (starButton0 to starButton4) show a drawable
     * created from star_selected.
     */
    int stars() {
        int lit = 0;
        for (int i = 0; i < 5; i++) {
            lit += shadowOf(((ImageView) v("starButton" + i)).getDrawable()).getCreatedFromResId() == R.drawable.star_selected ? 1 : 0;
        }
        return lit;
    }

    @Test
    public void receiptShowsDriverRowsAndTotal() throws Exception {
        // Registers the bytes decoded from the Base64 literal as the avatar for driver id 5000;
        // the test then waits until the picture view has a drawable.
        BookerService.of(mServer).setDriverAvatar(5000, Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
        open(ride(null));
        TestApp.waitFor(() -> ((ImageView) v("r_image_view_driver_picture")).getDrawable() != null);
        assertEquals("Anna Karlsson", text("r_text_view_driver_name"));
        assertEquals("$13.50", text("r_text_view_total_price")); // the stand-in's USD receipt wins over 12 SEK
        // The receipt list is expected to hold exactly five rows for this ride.
        assertEquals(5, ((RecyclerView) v("r_recycler_view_receipt")).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, v("r_view_receipt").getVisibility());
    }

    @Test
    public void rateTheRide() throws Exception {
        ClientJob rated = ride(null);
        open(rated);
        // Clicking index 2 lights three stars. Pressing back from the comment step fixes the
        // rating, so the later click on index 4 leaves it at three.
        v("starButton2").performClick();
        assertEquals(3, stars());
        ((EditText) v("r_edittext_comment")).setText("Smooth");
        v("r_button_back").performClick();
        v("starButton4").performClick();
        assertEquals(3, stars());
        assertEquals("Smooth", text("r_textview_uneditable_comment"));
        // The second back closes the dialog and sends the rating. The server job then gets a
        // "rating" object with the star count and the comment.
        v("r_button_back").performClick();
        assertFalse(mDialog.isShowing());
        TestApp.waitFor(() -> mServer.jobs.get(rated.mId).has("rating"));
        assertEquals("{\"rating\":3,\"comment\":\"Smooth\"}", mServer.jobs.get(rated.mId).getJSONObject("rating").toString());

        // A job that already has a stored rating shows that rating (4 stars) and the "you rated"
        // text, and a star click does not change it.
        open(ride(new JSONObject().put("rating", 4).put("comment", "Nice")));
        v("starButton0").performClick();
        assertEquals(4, stars());
        assertEquals(View.VISIBLE, v("r_text_view_you_rated").getVisibility());
        assertEquals("Nice", text("r_textview_uneditable_comment"));
        // A stored rating of 9 is more than five stars can show; the test expects the load-failed
        // view.
        open(ride(new JSONObject().put("rating", 9)));
        assertEquals(View.VISIBLE, v("r_text_view_load_rate_failed").getVisibility());
    }

    @Test
    public void emailTheReceipt() throws Exception {
        ClientJob job = ride(null);
        open(job);
        v("r_button_email_receipt").performClick();
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        TestApp.waitFor(() -> "Email sent".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("true", lastEmailEvent());
        // remove() also deletes the job from the server, which is what makes the second email
        // attempt fail and log Success "false".
        assertEquals("anna@example.com", mServer.jobs.remove(job.mId).getJSONArray("receipt_emails").getString(0));
        v("r_button_email_receipt").performClick();
        TestApp.waitFor(() -> "Could not send email".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("false", lastEmailEvent());
    }

    /**
     * Reads the newest entry of the Answers event list; with no events, get(-1) throws
     * IndexOutOfBoundsException.
     */
    static String lastEmailEvent() {
        CustomEvent e = Answers.getInstance().mEvents.get(Answers.getInstance().mEvents.size() - 1);
        assertEquals("EmailReceipt", e.mName);
        return e.mAttributes.get("Success");
    }

    /** Price|currency shown for a ride unknown to the stand-in. */
    String price(int source, String fare, double paid) throws Exception {
        ClientJob job = ClientJob.createDefault();
        job.mAccount.mSource = source;
        job.mAccount.mPricePaid = paid;
        job.mStateTimes.mClosed = 1772788500000L;
        job.mStateTimes.mTimeStarted = 1772717400000L;
        JSONObject f = new JSONObject(fare);
        // Only the three fare keys are copied; opt() gives null for a missing key and putOpt skips
        // it, so "{}" leaves the fare empty.
        for (String key : new String[] {"type", "price", "currency"}) {
            job.getExtra().getJsonFare().putOpt(key, f.opt(key));
        }
        open(job);
        assertEquals("March 5, 2026 13:30", text("r_text_view_date")); // started comes before closed
        boolean below = v("r_text_view_total_price_currency").getVisibility() == View.VISIBLE;
        return v("r_view_total_price").getVisibility() != View.VISIBLE ? "hidden"
                : text("r_text_view_total_price") + "|" + (below ? text("r_text_view_total_price_currency") : "inline");
    }

    @Test
    public void priceAndCurrencyRules() throws Exception {
        // The expected results, traced: a type-0 fare gets a "~ " prefix. SEK and USD print inline
        // ("12 kr", "$12.50"), while EUR or no currency move to the line below. A price paid of
        // 9500 shows as $9.50 (9500 / 1000) without the "~". An empty fare, or source 19 even with
        // a paid price, hides the total.
        assertEquals("~ $12.50|inline", price(18, "{type:0,price:12.5,currency:'usd'}", 0));
        assertEquals("12 kr|inline", price(18, "{type:1,price:12,currency:'SEK'}", 0));
        assertEquals("7.25|EUR", price(18, "{type:1,price:7.25,currency:'EUR'}", 0));
        assertEquals("12.50|price", price(18, "{type:1,price:12.5}", 0));
        assertEquals("$9.50|inline", price(18, "{type:0,price:12.5,currency:'USD'}", 9500));
        assertEquals("hidden", price(18, "{}", 0));
        assertEquals("hidden", price(19, "{type:1,price:12.5,currency:'USD'}", 9500));
    }

    /**
     * Opening the drawer item before the referral campaign info has loaded would skip the dialog,
     * so the test waits for that info first. The shown dialog becomes mDialog.
     */
    void promo() {
        TestApp.waitFor(() -> TestApp.app().getClientSessionManager().getVoucherManager().getReferralCampaignInfo() != null);
        mActivity.selectDrawerItem(CyriDorBase.DRAWER_PROMO_CODE);
        mDialog = ShadowDialog.getLatestDialog();
    }

    boolean sendable(String email) {
        ((EditText) v("p_edit_text_email")).setText(email);
        return v("p_button_send").isEnabled();
    }

    @Test
    public void promoCodeShowsAndCopies() {
        promo();
        String code = text("p_text_view_promo_code");
        // The code starts with the expected prefix and appears inside the description text.
        assertTrue(code.startsWith("ANNA") && text("p_text_view_promo_code_description").contains(code));
        v("p_button_copy").performClick();
        ClipboardManager clipboard = mActivity.getSystemService(ClipboardManager.class);
        assertEquals("text/plain", clipboard.getPrimaryClipDescription().getMimeType(0));
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // After logout a new share dialog is expected not to show at all.
        TestApp.app().logout(false);
        PromoCodeShareDialog none = new PromoCodeShareDialog(TestApp.app(), mActivity);
        none.showDialog();
        assertFalse(none.getDialog().isShowing());
    }

    @Test
    public void promoInviteIsSentOrTheReasonShown() {
        promo();
        assertTrue(sendable("friend@example.com"));
        // The session map is copied before it is cleared so the same sessions can be restored
        // later. While it is empty, the server rejects the request with 401.
        Map<String, Long> sessions = new HashMap<>(mServer.sessions);
        mServer.sessions.clear();
        v("p_button_send").performClick();
        Dialog progress = ShadowProgressDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestApp.waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Dialog error = ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Error 401", ((TextView) error.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // After the error the typed address stays in place and the progress dialog is gone.
        assertEquals("friend@example.com", text("p_edit_text_email"));
        assertFalse(progress.isShowing());

        // With the sessions restored the same send succeeds, the dialog closes and the email field
        // is cleared.
        mServer.sessions.putAll(sessions);
        v("p_button_send").performClick();
        TestApp.waitFor(() -> !mDialog.isShowing());
        assertEquals("Invite was sent to friend@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals("", text("p_edit_text_email"));
    }

    @Test
    public void addressPatternAndBack() {
        promo();
        // Each address is passed as the assertion message, so a failure names the address that was
        // judged wrongly.
        for (String ok : new String[] {"First.Last@Example.COM", "a+b_c@mail.sub-domain.org", "o'neil@x.io"}) {
            assertTrue(ok, sendable(ok));
        }
        for (String bad : new String[] {"", "a", "a@", "@b.com", "a@b", "a b@c.com", "a@@b.com", "a..b@c.com", "a@-b.com", "a@b.com."}) {
            assertFalse(bad, sendable(bad));
        }
        v("p_button_back").performClick();
        assertFalse(mDialog.isShowing());
    }
}
