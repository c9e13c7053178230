/*
 * Robolectric tests of the hits the AnalyticsApplication's default tracker records and of the
 * events recorded by Answers. The first test times how long a help screen stays in front by moving
 * the main looper's clock. The second opens the screen shown when no scale is found and checks the
 * event it sends to both.
 */
package com.pririlio.onconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pririlio.onconnect.api.device.OnScale700;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.ServiceStandIn;

/** Screen views, timings and events, as the screens send them to the analytics stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void aScreenSendsItsViewAndTimeSpentWhenLeft() throws Exception {
        ServiceStandIn server = ServiceStandIn.start(0);
        try {
            ScaleHome.signIn(server);
            ScaleHome.pairScale("V1.07");
            ActivityController<GlobalHelpActivity> help = Robolectric.buildActivity(GlobalHelpActivity.class).create().start();
            // The time is read before resume so the expected duration covers all of it.
            long resumed = SystemClock.elapsedRealtime();
            help.resume().visible();
            List<Map<String, String>> hits = hits();
            // Earlier hits are dropped, so both hits counted below come from the help screen being
            // left.
            hits.clear();
            // Moves the clock 2500 ms forward, which is what the timing hit should measure.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            help.pause();

            assertEquals(2, hits.size());
            assertEquals("screenview", hits.get(0).get("hitType"));
            assertEquals("Help Scale700", hits.get(0).get("screenName"));
            assertEquals("timing", hits.get(1).get("hitType"));
            assertEquals(AnalyticsApplication.TIME_SPENT_ON_PAGE, hits.get(1).get("category"));
            assertEquals("Help Scale700", hits.get(1).get("variable"));
            // The timing value is the time in milliseconds from resume to pause, on the clock
            // advanced above.
            assertEquals(String.valueOf(SystemClock.elapsedRealtime() - resumed), hits.get(1).get("value"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedPairingSendsItsEventToBothServices() throws Exception {
        // The extras describe a search for a new BLE Scale 700 that found nothing.
        Intent notFound = new Intent(RuntimeEnvironment.getApplication(), ProductNotFoundActivity.class)
                .putExtra(PairingProductActivity.PARAM_NEW_DEVICE, true)
                .putExtra("PARAM_MODE_SCREEN", 16)
                .putExtra("PARAM_FIND_NEW_DEVICE_BL", true)
                .putExtra("PARAM_FIND_DEVICE_TYPE", 2001)
                .putExtra("PARAM_FIND_DEVICE_PROTOCOL", "BLE_OnScale700")
                .putExtra("PARAM_FIND_DEVICE_CONN", "BLE")
                .putExtra("PARAM_FIND_DEVICE_NAME", "Scale 700")
                .putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", new ArrayList<>(OnScale700.ONSCALE700_BROADCAST))
                .putExtra("PARAM_NEXT_SCREEN", 2);
        List<CustomEvent> events = Answers.getInstance().events;
        // Cleared so only events sent by this screen are counted.
        events.clear();
        Robolectric.buildActivity(ProductNotFoundActivity.class, notFound).setup().pause();

        // The failure event comes first, before the screen view that follows it.
        Map<String, String> event = hits().get(0);
        assertEquals("event", event.get("hitType"));
        assertEquals("PAIRING", event.get("category"));
        assertEquals("PAIRING_FAILURE", event.get("action"));
        assertEquals("PAIRING_FAILURE_DETAILS", event.get("label"));
        assertEquals("1", event.get("value"));
        assertEquals(Build.MODEL, event.get("dimension1"));
        // The firmware shows as unknown because no device was found to read it from.
        assertEquals("Scale 700 / FW : unknown", event.get("dimension2"));
        assertEquals("Scale700 pairing: detection device failed", hits().get(1).get("screenName"));

        assertEquals(1, events.size());
        assertEquals("Pairing failure", events.get(0).name);
        assertEquals("Scale 700", events.get(0).attributes.get("Pririlio device model"));
        assertEquals("unknown", events.get(0).attributes.get("User firmware version"));
        assertEquals(0L, events.get(0).attributes.get("Duration"));
    }

    private static List<Map<String, String>> hits() {
        return ((AnalyticsApplication) RuntimeEnvironment.getApplication()).getDefaultTracker().hits;
    }
}
