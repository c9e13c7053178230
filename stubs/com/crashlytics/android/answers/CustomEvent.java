// Stand-in for the Answers SDK (Crashlytics), which no registry serves: a named event with its
// attributes, readable by a run or a test.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event and its attributes, in the order they were put.
 */
public class CustomEvent {

    public final String name;

    /**
     * Attribute values are Strings or Numbers; a second put under the same key replaces the first.
     */
    public final Map<String, Object> attributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        name = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }
}
