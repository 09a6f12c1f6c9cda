/*
 * Exercises the booker manager's booking, cancel and vehicle-offer requests against the test
 * server and checks both the callback outcomes and what the server stored. Both response handlers
 * turn every recorded callback into a string in mOutcomes. next() waits for the oldest string and
 * removes it, so a test reads outcomes in arrival order, one call per expected callback. job() and
 * billed() build the jobs sent; billed adds a billing instruction to the job's tags, and a cost
 * code when one is given.
 */
package com.cyridor.app.managers;

import com.cyridor.app.TestApp;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.server.BookerService;
import com.cyridor.server.TaxiServer;
import com.cyridor.unicab.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The booker's requests against the stand-in: bookings stored or refused, and offers to a vehicle. */
@RunWith(RobolectricTestRunner.class)
public class BookerManagerTest {
    private TaxiServer mServer;
    private BookerManager mBooker;
    /**
     * Outcome strings in callback order, consumed from the front by next().
     */
    private final List<String> mOutcomes = new ArrayList<>();

    /**
     * The route-update and join callbacks record nothing, so no test can observe them.
     */
    private final BookerManager.BookerResponseHandler mHandler = new BookerManager.BookerResponseHandler() {
        public void onBookingSuccess(long id) { mOutcomes.add("booked " + id); }
        // Refusal codes are written in hex: a refusal of 0x10000 reads "refused 10000".
        public int onBookingFail(int err) { mOutcomes.add("refused " + Integer.toHexString(err)); return err; }
        public void onCancelSuccess(long id) { mOutcomes.add("canceled " + id); }
        public void onCancelFail(int err) { mOutcomes.add("cancel failed " + err); }
        public void onRouteUpdateSuccess(long id) { }
        public void onRouteUpdateFail(int err) { }
        public void onJoinJobSuccess(RideShareTicket ticket, ClientJob job) { }
    };

    private final BookerManager.BookerHailResponseHandler mHail = new BookerManager.BookerHailResponseHandler() {
        public void onHailVehicleSuccess(long id) { mOutcomes.add("offered " + id); }
        public int onHailVehicleFail(int err) { mOutcomes.add("offer refused " + Integer.toHexString(err)); return err; }
        public void onHailFulfilled(int c, int v) { mOutcomes.add("fulfilled " + c + "/" + v); }
        public void onHailTimeout(int c, int v) { mOutcomes.add("timeout " + c + "/" + v); }
        public void onHailRejected(int c, int v) { mOutcomes.add("rejected " + c + "/" + v); }
    };

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
        mBooker = TestApp.app().getBookerManager();
    }

    /**
     * Waits until at least one outcome is present, then removes and returns the first.
     */
    private String next() {
        TestApp.waitFor(() -> !mOutcomes.isEmpty());
        return mOutcomes.remove(0);
    }

    /**
     * Without a pickup, only the destination is set; the server refuses such a job as incomplete.
     */
    private static ClientJob job(boolean withPickup) {
        ClientJob job = ClientJob.createDefault();
        if (withPickup) {
            job.mRoute.mFrom = new Coords(24.94, 60.17);
            job.mRoute.mFromText = "Central Station";
        }
        job.mRoute.mTo = new Coords(24.96, 60.19);
        job.mRoute.mToText = "Harbour";
        return job;
    }

    @Test
    public void aBookingIsStoredForTheClientAndCanBeCanceled() throws Exception {
        TestApp.signIn("anna@example.com");
        mBooker.book(job(true).toJSON(), null, mHandler);
        // Submitting is already true when book returns, before any reply, and false once the
        // outcome has arrived.
        assertTrue(mBooker.isSubmitting());
        String booked = next();
        assertFalse(mBooker.isSubmitting());
        long id = Long.parseLong(booked.substring("booked ".length()));
        JSONObject stored = mServer.jobs.get(id);
        assertEquals("Central Station", stored.getJSONObject("route").getString("from_text"));
        // The stored client id equals the value of the server's only session.
        assertEquals(mServer.sessions.values().iterator().next().longValue(), stored.getLong("client_id"));
        // A new booking is stored with status 0x10000; after the cancel below, it is 0x20000.
        assertEquals(0x10000, stored.getJSONObject("state").getInt("status"));

        mBooker.cancelJob(id, mHandler);
        assertEquals("canceled " + id, next());
        assertEquals(0x20000, stored.getJSONObject("state").getInt("status"));
        // Canceling the same job a second time fails with 409, printed in decimal because
        // onCancelFail does not convert to hex.
        mBooker.cancelJob(id, mHandler);
        assertEquals("cancel failed 409", next());
    }

    @Test
    public void anIncompleteJobIsRefusedWithTheIncompleteJobCode() throws Exception {
        TestApp.signIn("anna@example.com");
        mBooker.book(job(false).toJSON(), null, mHandler);
        assertEquals("refused 10000", next());
        // The mask 0xfff0000 keeps bits 16 to 27: 0x10000 & 0xfff0000 = 0x10000, which maps to the
        // incomplete-job text.
        assertEquals(R.string.booker_error_incomplete_job, TextResUtils.getBookerErrorResId(0x10000 & 0xfff0000));
        assertTrue(mServer.jobs.isEmpty());
    }

    @Test
    public void aClientWithoutAVerifiedPhoneIsRefusedWithTheVerificationCode() throws Exception {
        TestApp.signIn("ben@example.com");
        mBooker.book(job(true).toJSON(), null, mHandler);
        String refused = next();
        // Parses the hex text back to the code, e.g. "e0000" gives 0xe0000.
        int code = Integer.parseInt(refused.substring("refused ".length()), 16);
        // The code the booking screen turns into phone verification, and no booker error text.
        assertEquals(0xe0000, code & 0xfff0000 & 0xe0000);
        assertEquals(0, TextResUtils.getBookerErrorResId(code & 0xfff0000));
    }

    /**
     * Offers the job with 1 and 101, which come back as the c/v pair in the hail callbacks. The
     * reply only confirms the offer, so submitting stays true until the driver's answer.
     */
    private long offer() throws Exception {
        mBooker.offerJob(1, 101, 0, job(true), mHail);
        String offered = next();
        assertTrue(mBooker.isSubmitting());
        return Long.parseLong(offered.substring("offered ".length()));
    }

    @Test
    public void anOfferEndsInTheDriversAnswer() throws Exception {
        TestApp.signIn("anna@example.com");
        long accepted = offer();
        // Each answer from BookerService produces exactly one hail callback.
        BookerService.of(mServer).answerOffer(accepted, BookerService.OFFER_ACCEPTED);
        assertEquals("fulfilled 1/101", next());
        assertFalse(mBooker.isSubmitting());
        // Acceptance assigns vehicle 101 to the stored job.
        assertEquals(101, mServer.jobs.get(accepted).getJSONObject("state").getInt("assigned_vehicle"));

        long declined = offer();
        BookerService.of(mServer).answerOffer(declined, BookerService.OFFER_DECLINED);
        assertEquals("rejected 1/101", next());
        // A declined offer leaves the job's status with bit 0x10000 cleared.
        assertEquals(0, mServer.jobs.get(declined).getJSONObject("state").getInt("status") & 0x10000);

        long unanswered = offer();
        BookerService.of(mServer).answerOffer(unanswered, BookerService.OFFER_TIMEOUT);
        assertEquals("timeout 1/101", next());
    }

    @Test
    public void anOfferOfAnIncompleteJobIsRefused() throws Exception {
        TestApp.signIn("anna@example.com");
        mBooker.offerJob(1, 101, 0, job(false), mHail);
        assertEquals("offer refused 10000", next());
        // A refused offer also ends submitting.
        assertFalse(mBooker.isSubmitting());
    }

    @Test
    public void aBillToAnAccountNeedsTheFieldsTheAccountRequires() throws Exception {
        TestApp.signIn("anna@example.com");
        PaymentMethodManager payment = TestApp.app().getPaymentMethodManager();
        payment.refreshAccounts();
        // Accounts load asynchronously; the test needs both of them.
        TestApp.waitFor(() -> payment.getAccounts().size() == 2);
        // Only the first account has extra-data requirements.
        assertTrue(PaymentMethodManager.ExtraDataRequirements.getRequirements(payment.getAccounts().get(0)).hasRequirements());
        assertFalse(PaymentMethodManager.ExtraDataRequirements.getRequirements(payment.getAccounts().get(1)).hasRequirements());

        int acme = payment.getAccounts().get(0).mId;
        mBooker.book(billed(acme, null).toJSON(), null, mHandler);
        // The account-field code: no booker error text, so the screen opens the requirements dialog.
        assertEquals("refused " + Integer.toHexString(0xd0001), next());
        // 0xd0001 & 0xfff0000 = 0xd0000, which has no booker error text.
        assertEquals(0, TextResUtils.getBookerErrorResId(0xd0000));
        // The same account accepts the booking once a cost code is present.
        mBooker.book(billed(acme, "CC-7").toJSON(), null, mHandler);
        assertTrue(next().startsWith("booked "));
        // An account without requirements is booked with no cost code.
        mBooker.book(billed(payment.getAccounts().get(1).mId, null).toJSON(), null, mHandler);
        assertTrue(next().startsWith("booked "));
    }

    /**
     * Builds tags
     * {"clients":[{"pay_info":{"instructions":[{"type":10,"data":{"account_id":id}}]}}]}, plus
     * "acc_extra" with "cost_code" only when costCode is non-null.
     */
    private static ClientJob billed(int accountId, String costCode) throws Exception {
        ClientJob job = job(true);
        JSONObject bill = new JSONObject().put("type", 10).put("data", new JSONObject().put("account_id", accountId));
        JSONObject client = new JSONObject().put("pay_info", new JSONObject().put("instructions", new JSONArray().put(bill)));
        JSONObject tags = new JSONObject().put("clients", new JSONArray().put(client));
        if (costCode != null) {
            tags.put("acc_extra", new JSONObject().put("cost_code", costCode));
        }
        job.getExtra().setJsonTags(tags);
        return job;
    }
}
