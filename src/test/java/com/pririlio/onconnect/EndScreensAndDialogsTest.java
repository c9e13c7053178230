/*
 * Robolectric tests of the end-of-upload and fast-fix error screens and of how three kinds of
 * dialog close. The first test clicks through two fresh EndUploadActivity instances, then sets a
 * current device and its info on the application before building UpdateFastFixActivity, which
 * starts its error screen. The second test checks that back leaves the quit and offline dialogs
 * open while their buttons close them. It then signs in against a ServiceStandIn server, pairs a
 * scale and sends three home-weight broadcasts so growls appear. Counting scheduled-executor
 * threads before and after shows whether those growls share one timer thread, and the finally
 * block closes screens and stops the server.
 */
package com.pririlio.onconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.dialog.PririlioGrowls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.ServiceStandIn;

/** Screens no flow covers elsewhere, and how the app's dialogs close. */
@RunWith(RobolectricTestRunner.class)
public class EndScreensAndDialogsTest {

    /**
     * The same application instance the activities run in, so casting it to ONConnectApplication
     * lets the test set the current device they read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void endOfUploadAndFastFixErrorScreensLeadOn() throws Exception {
        EndUploadActivity end = Robolectric.buildActivity(EndUploadActivity.class).setup().get();
        assertEquals(View.VISIBLE, end.findViewById(R.id.btGoOnPririlio).getVisibility());
        assertEquals(View.VISIBLE, end.findViewById(R.id.btRetourAccueil).getVisibility());
        end.findViewById(R.id.btGoOnPririlio).performClick();
        // The portal button starts a view intent for a web address rather than an app screen, and
        // the end screen finishes itself.
        Intent portal = Screens.nextStarted(2000);
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("http://sport-portal.example/", portal.getDataString());
        assertTrue(end.isFinishing());
        // A second instance is built because the first is already finishing after its portal
        // click.
        EndUploadActivity again = Robolectric.buildActivity(EndUploadActivity.class).setup().get();
        again.findViewById(R.id.btRetourAccueil).performClick();
        assertEquals(HomeActivity.class.getName(), Screens.nextStarted(2000).getComponent().getClassName());
        assertTrue(again.isFinishing());

        GDeviceInfo watch = new GDeviceInfo();
        watch.setDeviceName("ONmove 220");
        watch.setFirmwareVersion("251");
        ((ONConnectApplication) app).setCurrentDevice(DeviceFactory.getDeviceStr(2000, "BLE_V3", "BLE"));
        ((ONConnectApplication) app).setCurrentDeviceInfo(watch);
        UpdateFastFixActivity fastFix = Robolectric.buildActivity(UpdateFastFixActivity.class).setup().get();
        // Building the fast-fix screen is enough for it to start its error screen and finish, with
        // no click.
        UpdateFastFixActivityError tooOld = Screens.open(Screens.nextStarted(2000));
        assertTrue(fastFix.isFinishing());
        tooOld.findViewById(R.id.btOk).performClick();
        assertTrue(tooOld.isFinishing());
    }

    @Test
    public void dialogsCloseAsTheirCodeSays() throws Exception {
        AuthentActivity authent = Robolectric.buildActivity(AuthentActivity.class).setup().get();
        authent.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals(authent.getString(R.string.LightboxQuitMyPririlio), ((TextView) quit.findViewById(R.id.tv_info)).getText().toString());
        // Back on the dialog is ignored; only btn_cancel dismisses it, and cancelling leaves the
        // sign-in screen running.
        quit.onBackPressed();
        assertTrue("only its buttons close it", quit.isShowing());
        quit.findViewById(R.id.btn_cancel).performClick();
        assertFalse(quit.isShowing());
        assertFalse(authent.isFinishing());

        // With no active network info the app sees no connection, so the portal button shows the
        // offline dialog instead of starting a view intent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EndUploadActivity end = Robolectric.buildActivity(EndUploadActivity.class).setup().get();
        end.findViewById(R.id.btGoOnPririlio).performClick();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals(end.getString(R.string.LightboxNoInternetConnectionTitle), ((TextView) offline.findViewById(R.id.tv_title)).getText().toString());
        offline.onBackPressed();
        assertTrue(offline.isShowing());
        offline.findViewById(R.id.btn_ok).performClick();
        assertFalse(offline.isShowing());
        assertFalse(end.isFinishing());

        ServiceStandIn server = ServiceStandIn.start(0);
        try {
            // signIn must run first because postWeight and the pairing work on the user it
            // returns.
            ScaleHome.postWeight(ScaleHome.signIn(server));
            ScaleHome.pairScale("V1.07");
            HomeActivity home = ScaleHome.openHome().get();
            // growls shown one after another share one timer thread
            int timers = timerThreads();
            for (int i = 0; i < 3; i++) {
                LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("update-home-weight"));
                // The condition is never true, so this just runs the looper for the whole 100
                // span, letting each growl show before the next broadcast.
                Screens.runUntil(() -> false, 100);
            }
            List<Dialog> shown = ScaleHome.dialogsOf(home);
            // Home's dialogs are in show order, so the last one is the newest growl.
            Dialog growl = shown.get(shown.size() - 1);
            assertTrue(growl instanceof PririlioGrowls && growl.isShowing());
            // its timer runs on its own thread, in real time
            Screens.waitUntil(() -> !growl.isShowing(), PririlioGrowls.TIMEOUT_DISMISS_SECONDS * 1000 + 3000);
            // Three growls on a shared timer leave at most one new thread over the baseline; one
            // thread per growl would leave up to three.
            assertTrue("growl timers left: " + (timerThreads() - timers), timerThreads() - timers <= 1);
        } finally {
            ScaleHome.closeAll();
            server.stop();
        }
    }

    /** Live threads of scheduled executors. */
    private static int timerThreads() {
        int count = 0;
        // A snapshot of every live thread's stack; threads may start or end while it is taken.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // The prefix also matches nested classes such as its delayed work queue, which is
                // where an idle pool worker waits, so idle timer threads are counted too.
                if (frame.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor")) {
                    count++;
                    // Stops at the first matching frame so each thread counts once however many
                    // such frames it has.
                    break;
                }
            }
        }
        return count;
    }
}
