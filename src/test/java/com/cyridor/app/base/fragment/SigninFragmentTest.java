/*
 * Drives the sign-in screen under Robolectric against the test server and checks what the client
 * session manager holds afterwards. setUp gets the server, launches the activity and subscribes to
 * session events, so each test can compare the exact event sequence; tearDown stops the server.
 * Each test fills and submits the form through signIn, or opens a session through TestApp.signIn.
 * Because replies arrive asynchronously, each test waits with TestApp.waitFor until the outcome
 * shows before it asserts.
 */
package com.cyridor.app.base.fragment;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.TestApp;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.server.TaxiServer;
import com.cyridor.unicab.app.R;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SigninFragmentTest {
    private TaxiServer mServer;
    private CyriDorBase mActivity;
    private ClientSessionManager mSession;
    /**
     * Session event codes in the order the subscriber received them; the wrong-password test
     * expects the list to stay empty.
     */
    private final List<Integer> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
        mActivity = TestApp.launch();
        mSession = TestApp.app().getClientSessionManager();
        // Subscribing before any test action captures every event from the first login onwards.
        mSession.subscribe((event, data) -> mEvents.add(event));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Only starts the sign-in: the click sends the request, and the result comes later, so callers
     * wait on the returned message view or on the session.
     */
    private TextView signIn(String email, String password) {
        mActivity.showLoginFragment(null);
        // Lets the fragment transaction run so the form's views exist before findViewById looks
        // them up.
        TestApp.idle();
        ((EditText) mActivity.findViewById(R.id.signin_email)).setText(email);
        ((EditText) mActivity.findViewById(R.id.signin_password)).setText(password);
        mActivity.findViewById(R.id.signin_button).performClick();
        return (TextView) mActivity.findViewById(R.id.signin_message);
    }

    @Test
    public void rightCredentialsOpenTheSessionAndFillTheProfile() {
        signIn("anna@example.com", "secret");
        // Waits for both the open session and the form's email field being gone, so the screen has
        // really been left.
        TestApp.waitFor(() -> mSession.isSessionOpen() && mActivity.findViewById(R.id.signin_email) == null);
        assertEquals("Anna Berg", mSession.getProfile().getFullName());
        assertEquals("anna@example.com", mSession.getProfile().mEmail);
        assertEquals("+15550100", mSession.getUser().getPhone());
        // Exactly one event, the login, and no other.
        assertEquals("[" + ClientSessionManager.EVENT_LOGGED_IN + "]", mEvents.toString());
    }

    @Test
    public void aWrongPasswordKeepsTheSignInScreenWithItsMessage() {
        TextView message = signIn("anna@example.com", "guess");
        // The message view keeps the refusal text while the form stays on screen.
        TestApp.waitFor(() -> "Wrong email or password".equals(message.getText().toString()));
        assertNotNull(mActivity.findViewById(R.id.signin_email));
        assertFalse(mSession.isSessionOpen());
        assertNull(mSession.getUser());
        assertEquals(0, mEvents.size());
    }

    @Test
    public void anUnreachableServerShowsTheErrorDialog() {
        // With the server stopped first, the sign-in request cannot connect.
        mServer.stop();
        signIn("anna@example.com", "secret");
        // The error dialog is found by its fragment tag; ShadowDialog then gives the dialog itself
        // to read its message.
        TestApp.waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("errordialog") != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Connection error", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(mSession.isSessionOpen());
    }

    @Test
    public void logoutClosesTheSessionHereAndOnTheServer() {
        // Opens a session without the form; the server then holds exactly one session.
        TestApp.signIn("anna@example.com");
        assertEquals(1, mServer.sessions.size());
        // Local state is asserted as cleared right after this call returns, while removal of the
        // server's session is awaited afterwards.
        TestApp.app().logout(false);
        assertFalse(mSession.isSessionOpen());
        assertNull(mSession.getUser());
        assertEquals("[" + ClientSessionManager.EVENT_LOGGED_IN + ", " + ClientSessionManager.EVENT_LOGGED_OUT + "]", mEvents.toString());
        TestApp.waitFor(() -> mServer.sessions.isEmpty());
    }

    @Test
    public void aStoredPhoneBecomesTheClientsVerifiedPhone() {
        TestApp.signIn("ben@example.com");
        // This client starts with an empty phone number.
        assertEquals("", mSession.getUser().getPhone());
        final List<String> replies = new ArrayList<>();
        // Sent with spaces, the number reads back as "+15550199" on both the user and the profile.
        mSession.setPhone("+1 555 0199", new JSONResponseListener() {
            public void handleSuccess(String method, Object tag, JSONObject data) {
                replies.add(method);
            }

            // Records the code so that a failure ends the wait with a readable entry.
            public int handleFailure(String method, Object tag, int code) {
                replies.add("failed " + code);
                return code;
            }
        });
        TestApp.waitFor(() -> !replies.isEmpty());
        assertEquals("[setphone]", replies.toString());
        assertEquals("+15550199", mSession.getUser().getPhone());
        assertEquals("+15550199", mSession.getProfile().mPhoneNumber);
        // The profile update is the last event received.
        assertEquals(ClientSessionManager.EVENT_PROFILE_UPDATED, (int) mEvents.get(mEvents.size() - 1));
    }
}
