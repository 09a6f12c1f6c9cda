// Stand-in for the Crashlytics Answers analytics service (not served here): it records the
// logged events in memory and sends nothing.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static final Answers sInstance = new Answers();

    public final List<CustomEvent> mEvents = new ArrayList<>();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
        mEvents.add(event);
    }
}
