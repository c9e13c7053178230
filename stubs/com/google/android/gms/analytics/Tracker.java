// Stand-in for the Google Analytics SDK, which no registry serves: keeps every hit it is sent so a
// run or a test can read it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records hits instead of sending them.
 */
public class Tracker {

    /**
     * Every hit sent, oldest first: the map a HitBuilders builder built, plus "screenName" when a
     * screen name was set on this tracker before the hit was sent.
     */
    public final List<Map<String, String>> hits = new ArrayList<>();

    private String mScreenName;

    /**
     * Applies to the hits sent after it, until it is set again.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        if (mScreenName != null) {
            sent.put("screenName", mScreenName);
        }
        hits.add(sent);
    }
}
