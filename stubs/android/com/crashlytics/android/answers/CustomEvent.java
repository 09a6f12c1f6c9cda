// Stand-in for the Crashlytics Answers custom event (not served here): a name and its text
// attributes, recorded by the Answers stand-in.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    public final String mName;
    public final Map<String, String> mAttributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        mName = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        mAttributes.put(key, value);
        return this;
    }
}
