package com.cyridor.app;

import android.content.Intent;
import android.os.Looper;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the running application, the launched activity and waiting for replies
 * that arrive from other threads.
 */
public final class TestApp {
    private TestApp() {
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
