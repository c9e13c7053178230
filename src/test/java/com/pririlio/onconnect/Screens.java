package com.pririlio.onconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Test helpers: drive the app's screens under Robolectric as the phone would. */
final class Screens {

    /**
     * Dexter's permission screen is matched by class name, with no compile-time reference to that
     * library.
     */
    private static final String DEXTER = "com.karumi.dexter.DexterActivity";

    private Screens() {
    }

    /** A phone with Bluetooth on, as the app asks for at every start. */
    static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Runs the main looper (and its delayed posts) until the condition holds or time runs out. */
    static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time. Each round advances the looper's clock 100 ms but
        // sleeps only 20 ms, so a 5000 ms timeout can cover up to about 25 s of posted delays.
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before any idling, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** As runUntil, failing the test when time runs out. */
    static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        if (!runUntil(condition, timeoutMs)) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * The next screen the app asked to start, waiting for it; null when none comes in time. The
     * permission requests the app makes on the way are refused, as a user may do.
     */
    static Intent nextStarted(long timeoutMs) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        // The lambda stores each poll in next[0]. On timeout the last poll was null, so null is
        // returned even if earlier starts were skipped.
        while (runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMs)) {
            // Platform permission requests go unanswered and are passed over; only Dexter's screen
            // gets a refusal.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction())) {
                continue;
            }
            // Any other start is the result, including implicit intents with no component such as
            // the browser's.
            if (next[0].getComponent() == null || !next[0].getComponent().getClassName().equals(DEXTER)) {
                break;
            }
            Activity asking = open(next[0]);
            ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
            int[] refused = new int[request.requestedPermissions.length];
            Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        }
        return next[0];
    }

    /** Starts the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component, and the caller's T must match that class or the cast
        // fails where the result is used.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
