// Stand-in for the Google Analytics SDK, which no registry serves: hands out trackers that keep
// what they are sent in memory instead of sending it anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point of the analytics stand-in; one instance per process.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The tracker configuration resource (tracking id and so on) is not read, since nothing is
     * sent to a server.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
