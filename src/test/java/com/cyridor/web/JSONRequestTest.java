/*
 * Checks how JSONRequest reports failures to its listener. Each callback is recorded as "method
 * tag ok data" or "method tag failed code" in mReplies, and await takes the oldest once one is
 * queued. A reply that is not OK passes the server's own code or the HTTP status to handleFailure,
 * while an unreachable server passes -1.
 */
package com.cyridor.web;

import com.cyridor.app.TestApp;
import com.cyridor.server.TaxiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JSONRequestTest {
    private TaxiServer mServer;
    private final List<String> mReplies = new ArrayList<>();

    private final JSONResponseListener mListener = new JSONResponseListener() {
        public void handleSuccess(String method, Object tag, JSONObject data) {
            mReplies.add(method + " " + tag + " ok " + data);
        }

        public int handleFailure(String method, Object tag, int code) {
            mReplies.add(method + " " + tag + " failed " + code);
            return code;
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = TestApp.server();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private String await() {
        TestApp.waitFor(() -> !mReplies.isEmpty());
        return mReplies.remove(0);
    }

    @Test
    public void aNonOkReplyReachesTheFailureWithTheServersCodeOrTheStatus() throws Exception {
        // Before signing in, setphone is refused with 401; after signIn, the too-short number "12"
        // is refused with 400.
        JSONRequest.post("/TaxiServer/Session", "setphone", new JSONObject().put("phone", "+15550123"), "t1", mListener);
        assertEquals("setphone t1 failed 401", await());
        TestApp.signIn("ben@example.com");
        JSONRequest.post("/TaxiServer/Session", "setphone", new JSONObject().put("phone", "12"), "t2", mListener);
        assertEquals("setphone t2 failed 400", await());
        // A path the server does not serve comes back as HTTP 404.
        JSONRequest.get("/Elsewhere", "query", null, "t3", mListener);
        assertEquals("query t3 failed 404", await());
    }

    @Test
    public void anUnreachableServerReachesTheFailureWithMinusOne() {
        mServer.stop();
        JSONRequest.get("/TaxiServer/Places", "query", new JSONObject(), "t4", mListener);
        assertEquals("query t4 failed -1", await());
    }
}
