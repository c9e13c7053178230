package com.pririlio.onconnect;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.linkdata.measures.PostUserMeasuresAsyncTask;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ZendeskUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ServiceStandIn;

/**
 * Test support for the scale's home, help and prompts: a signed-in user with a paired scale, as
 * the app's own start, pairing and sync code leave them.
 */
final class ScaleHome {

    /** Homes opened by a test, closed after it so their receivers leave the app's broadcasts. */
    private static final List<ActivityController<? extends BaseActivity>> OPENED = new ArrayList<>();

    private ScaleHome() {
    }

    /**
     * A new account signed in as SplashScreenActivity and LaunchActivity leave it: config on the
     * stand-in, token stored, the user of api/me in memory, support set up.
     */
    static GUser signIn(ServiceStandIn server) {
        // Points the app's config at this server; set before initConfig(0) runs, as ScaleJobsTest
        // does too.
        System.setProperty("onconnect.server", server.baseUrl());
        OnConnectAPI.initConfig(0);
        // The last argument comes back as account.gender(), which is stored on the user as a
        // string.
        String token = server.register("Ann", "Lee", "ann@example.org", "secret-1", 2);
        ServiceStandIn.Account account = server.account("ann@example.org");
        GUser user = new GUser();
        user.setLdid(account.ldid());
        user.setRequestKey(account.requestKey());
        user.setFirstName(account.firstName());
        user.setLastName(account.lastName());
        user.setEmail(account.email());
        user.setGender(String.valueOf(account.gender()));
        ONConnectApplication app = (ONConnectApplication) RuntimeEnvironment.getApplication();
        // The signed-in user is held in memory by the application.
        app.setUser(user);
        PreferenceManager pref = PreferenceManager.getInstance();
        // Same order as ScaleJobsTest.signIn: load, then the token, then the user's preferences.
        pref.load(app);
        pref.setPririlioAccessToken(token);
        pref.loadUserPref(app, user);
        // Support is set up here; tests set its location afterwards.
        ZendeskUtils.getInstance().init(app);
        return user;
    }

    /** The scale as PairingProductActivity saves it once OnScale700 has read its firmware. */
    static GDeviceInfo pairScale(String firmware) {
        GDeviceInfo scale = new GDeviceInfo();
        scale.setDeviceBroadcast(OnScale700.ONSCALE700_BROADCAST);
        // This name, serial and firmware are what the support mail's scale line shows.
        scale.setDeviceName("01257B Scale 700");
        scale.setMACAddress("C4:BE:84:00:12:34");
        scale.setSerialNumber("S700-0042");
        scale.setFirmwareVersion(firmware);
        PreferenceManager pref = PreferenceManager.getInstance();
        // 2001 is the key the scale is saved under, the same key the history, connectivity and
        // protocol use.
        pref.saveLastDevice(2001, scale);
        pref.addNewDeviceHistory(2001);
        pref.saveConnectivityForLastDevice(2001, "BLE");
        pref.saveProtocolForLastDevice(2001, "BLE_OnScale700");
        pref.saveOnScaleProfilUser("2");
        return scale;
    }

    /** One weighing posted as SynchronizeActivity posts it: five measures of today. */
    static void postWeight(GUser user) throws Exception {
        // Today's date in the default time zone, the day every measure is posted for.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String[][] measures = {{"181", "72500"}, {"182", "21"}, {"184", "38"}, {"185", "4"}, {"186", "55"}};
        // The listeners answer asynchronously, so successes are counted and the method waits until
        // all five are in.
        AtomicInteger done = new AtomicInteger();
        for (String[] m : measures) {
            LinkData.postUserMeasure(user, m[0], m[1], date, new PostUserMeasuresAsyncTask.IPostUserMeasuresListener() {
                @Override
                public void onRequestSuccess() {
                    done.incrementAndGet();
                }

                @Override
                public void onRequestError(int id, String msg) {
                    // Any failed post fails the test.
                    throw new AssertionError(msg);
                }
            });
        }
        Screens.waitUntil(() -> done.get() == measures.length, 10000);
    }

    /** Home, once its measures have come back from the service. */
    static ActivityController<HomeActivity> openHome() {
        return measured(open(HomeActivity.class, null));
    }

    /** A home screen (Home or a device's home) that closeAll() closes. */
    static <T extends BaseActivity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume, so its views are ready on
        // return.
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        OPENED.add(opened);
        return opened;
    }

    static void closeAll() {
        for (ActivityController<? extends BaseActivity> opened : OPENED) {
            // Destroying each home unregisters its receivers, so none hears a later test's
            // broadcasts.
            opened.pause().stop().destroy();
        }
        // The list is static and shared by all tests, so it is emptied after each one.
        OPENED.clear();
    }

    /** Back on Home from another screen, once its measures have come back. */
    static ActivityController<HomeActivity> resume(ActivityController<HomeActivity> home) {
        // A pause and resume makes Home load its measures again; this waits for that load.
        return measured(home.pause().resume());
    }

    /** The dialogs a screen has shown, oldest first. */
    static List<Dialog> dialogsOf(Activity screen) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog's context wraps the screen it was built for. Comparing the base context by
            // identity keeps only this screen's dialogs.
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == screen) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private static ActivityController<HomeActivity> measured(ActivityController<HomeActivity> home) {
        View progress = home.get().findViewById(R.id.loadingProgressBar);
        // The progress bar goes away once the measures are back; waits up to 10000.
        Screens.waitUntil(() -> progress.getVisibility() == View.GONE, 10000);
        return home;
    }
}
