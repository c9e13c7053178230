// Stand-in for the Answers SDK (Crashlytics), which no registry serves: keeps the events it is
// given so a run or a test can read them.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

/**
 * Records custom events instead of sending them.
 */
public class Answers {

    private static final Answers sInstance = new Answers();

    /**
     * Every event logged, oldest first.
     */
    public final List<CustomEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
        events.add(event);
    }
}
