package com.pririlio.onconnect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.utils.ParserUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers for the watch's jobs: the static state the device code keeps between runs. */
public final class WatchSupport {

    private WatchSupport() {
    }

    /**
     * Forgets the connectivity DeviceFactory keeps (it has no way to change it once chosen) and the
     * parser's flags, as a new start of the app would.
     */
    public static void resetDevices() throws ReflectiveOperationException {
        // The field is private and static, so it is reached by reflection; set(null, null) clears
        // the static value, letting the next getDevice call choose a connectivity again.
        Field connectivity = DeviceFactory.class.getDeclaredField("aConnectivity");
        connectivity.setAccessible(true);
        connectivity.set(null, null);
        // These parser flags are public statics and outlive a test, so a frame left half-read by
        // one test would change how the next one parses.
        ParserUtils.mOneHeaderKo = false;
        ParserUtils.mSecondFrameReceived = false;
        ParserUtils.isDeviceBusy = false;
    }

    /** As Screens.waitUntil, for tests outside the app's package. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        Screens.waitUntil(condition, timeoutMs);
    }

    /** Runs the main looper for this long of its clock. */
    public static void idleFor(long ms) {
        // Advances the looper's own clock and runs what is due in that span; no wall time passes,
        // so threads outside the looper get no time from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
