package com.cyridor.app;

import android.content.Intent;
import android.os.Looper;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.server.TaxiServer;
import com.cyridor.services.ServiceSetup;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in, the running application, the launched activity and
 * waiting for replies that arrive from other threads.
 */
public final class TestApp {
    private static TaxiServer sServer;

    private TestApp() {
    }

    /** Starts a fresh stand-in on a free loopback port and points the app's settings at it. */
    public static TaxiServer server() throws IOException {
        if (sServer != null) {
            sServer.stop();
        }
        sServer = new TaxiServer();
        ServiceSetup.setBaseURL("http://127.0.0.1:" + sServer.start(0));
        ServiceSetup.setSessionToken(null);
        CyriDorAppSettings.driverAvatarBaseURL = ServiceSetup.getURL("/TaxiServer/Booker?get=avatar_image&hash=");
        return sServer;
    }

    /** Signs in one of the stand-in's clients (password "secret") and waits for the session. */
    public static void signIn(String email) {
        app().getClientSessionManager().login(email, "secret", new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                throw new AssertionError("sign-in failed: " + code);
            }
        });
        waitFor(() -> app().getClientSessionManager().isSessionOpen());
    }

    public static CyriDorAppBase app() {
        return (CyriDorAppBase) RuntimeEnvironment.getApplication();
    }

    /** Launches the activity the way the launcher does: through its MAIN/LAUNCHER intent. */
    public static CyriDorBase launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        CyriDorBase activity = (CyriDorBase) Robolectric.buildActivity(CyriDorBase.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
