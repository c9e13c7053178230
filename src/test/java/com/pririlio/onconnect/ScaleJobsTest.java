/*
 * Runs the scale's pairing, weigh-in and background sync flows end to end under Robolectric. A
 * SimulatedScale is installed through BleBench, and a ServiceStandIn server holds the account and
 * the posted measures. setUp registers one account per test and keeps its token. The signIn helper
 * writes the preferences the app would hold and starts SplashScreenActivity, and follow opens each
 * activity the app starts until a given screen appears. run delivers one start to the next started
 * IntentService of a class, and answer clicks a button in a dialog found by its text. Assertions
 * compare measures() on the server with the scale's weighings and the weight shown on home
 * screens.
 */
package com.pririlio.onconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.application.OnScale700Manager;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.service.PairingOnScaleService;
import com.pririlio.onconnect.service.PostMeasuresToLinkDataService;
import com.pririlio.onconnect.service.SynchronizeOnScaleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import standin.ServiceStandIn;
import standin.SimulatedScale;

/** The scale's jobs, from the screens the app opens, against the simulated scale and the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScaleJobsTest {

    private static final String EMAIL = "anna@example.org";

    /**
     * Robolectric's application, which serves as the context for preferences, started services and
     * notifications.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceStandIn mServer;
    /**
     * The access token from register; signIn stores it in preferences, and one test revokes it.
     */
    private String mToken;
    /**
     * The scale's profile slots, its account and its queued weighings are read and set by the
     * tests.
     */
    private SimulatedScale mScale;
    private BleBench mBench;

    @Before
    public void setUp() {
        mServer = ServiceStandIn.start(0);
        // The property is set before initConfig so the app's config points at this server, as
        // ScaleHome.signIn also does.
        System.setProperty("onconnect.server", mServer.baseUrl());
        OnConnectAPI.initConfig(0);
        mToken = mServer.register("Anna", "Martin", EMAIL, "secret", 2, "1990-04-02");
        mScale = new SimulatedScale();
        mBench = BleBench.install(mScale);
    }

    @After
    public void tearDown() {
        // No screens are closed here; only the server is stopped.
        mServer.stop();
    }

    @Test
    public void pairNewScaleThenFirstWeightOnHome() throws Exception {
        pairAndWeighFirst();
        Activity home = follow(HomeActivity.class);

        // Pairing writes the service account's ldid to the scale, and the new profile takes slot
        // 0, the first one.
        assertEquals(mServer.account(EMAIL).ldid(), mScale.account);
        assertEquals("Anna", mScale.slots[0].name);
        assertEquals(36, mScale.slots[0].age);
        assertEquals(2, mScale.slots[0].gender);
        // The weighing's 21.5f, 38.4f and 55.2f come back as 182=22, 184=38 and 186=55, so 21.5
        // rounds up.
        assertEquals("181=72500 182=22 184=38 185=4 186=55", measures());
        // The posted 72500 appears on Home as 72.5.
        Screens.waitUntil(() -> text(home, R.id.tvWeight).equals("72.5"), 10000);
    }

    @Test
    public void firstWeightMissedThenAskedAgain() throws Exception {
        // No weighing is queued before this first sync, so the app shows GetWeightErrorActivity;
        // its next step goes back to step 5, where the weighing is then made.
        pairing(true);
        follow(ListProfilActivity.class).findViewById(R.id.btnCreateProfil).performClick();
        follow(HelpAppairageStep5Activity.class).findViewById(R.id.btnPairingProcessNextStep).performClick();
        follow(SynchronizeActivity.class);
        follow(GetWeightErrorActivity.class).findViewById(R.id.btnNextStep).performClick();
        follow(HelpAppairageStep5Activity.class).findViewById(R.id.btnPairingProcessNextStep).performClick();
        mScale.weigh(1, 72500, 21.5f, 55.2f, 38.4f, 3.1f);
        follow(SynchronizeActivity.class);
        answer("first weight is saved under profile P01", R.id.btn_ok);

        assertEquals("181=72500 182=22 184=38 185=4 186=55", measures());
    }

    @Test
    public void allSlotsUsedOverwriteOne() throws Exception {
        // With all eight slots named, there is no free profile, so pairing leads to
        // DeleteProfilActivity.
        for (int i = 0; i < 8; i++) {
            mScale.slots[i].name = "User" + (i + 1);
        }
        pairing(true);
        Activity delete = follow(DeleteProfilActivity.class);
        assertEquals("P3 - User3", text(delete, R.id.btnProfil3));
        // Choosing P3 overwrites slot index 2 with Anna, and slot index 3 keeps User4.
        delete.findViewById(R.id.btnProfil3).performClick();
        follow(HelpAppairageStep5Activity.class).findViewById(R.id.btnPairingProcessNextStep).performClick();
        mScale.weigh(3, 64000, 25.0f, 52.0f, 35.0f, 2.6f);
        follow(SynchronizeActivity.class);
        answer("first weight is saved under profile P03", R.id.btn_ok);

        assertEquals("Anna", mScale.slots[2].name);
        assertEquals("User4", mScale.slots[3].name);
        assertEquals("181=64000 182=25 184=35 185=4 186=52", measures());
    }

    @Test
    public void weighInFromHome() throws Exception {
        Activity home = signIn(true, false);
        mScale.weigh(1, 80300, 24.0f, 51.0f, 36.0f, 3.2f);
        mScale.weigh(1, 62900, 23.8f, 51.2f, 36.1f, 2.6f);
        weighIn(home);

        // Both weighings are posted, the one made later first; 23.8 and 24.0 both give 182=24.
        assertEquals("181=62900 182=24 184=36 185=4 186=51 181=80300 182=24 184=36 185=4 186=51", measures());
        // Home shows the later weighing, 62900 as 62.9, and 2.6 kg matching that weighing's last
        // argument.
        Screens.waitUntil(() -> text(home, R.id.tvWeight).equals("62.9"), 20000);
        assertEquals("2.6 kg", text(home, R.id.tvItemBone));
    }

    @Test
    public void weighInFromDeviceHomeWithAnAbnormalWeighing() throws Exception {
        signIn(true, true).findViewById(R.id.rlTitleOnScale700).performClick();
        Activity device = follow(HomeChoiceDeviceActivity.class);
        // A weighing marked not normal is not posted; only the 66600 weighing's five measures
        // reach the server.
        mScale.weigh(1, 95000, 0, 0, 0, 0).normal = false;
        mScale.weigh(1, 66600, 20.0f, 56.0f, 40.0f, 2.9f);
        weighIn(device);

        assertEquals("181=66600 182=20 184=40 185=4 186=56", measures());
        Screens.waitUntil(() -> text(device, R.id.tvWeight).equals("66.6"), 20000);
    }

    @Test
    public void backgroundSyncAtStartUpWithAnAbnormalWeighing() throws Exception {
        mScale.weigh(1, 95000, 0, 0, 0, 0).normal = false;
        mScale.weigh(1, 70200, 22.0f, 54.0f, 37.0f, 3.0f);
        Activity home = signIn(true, false);
        // The three services are run in this order, each one at the point where the app has
        // started it.
        run(PairingOnScaleService.class);
        run(SynchronizeOnScaleService.class);
        run(PostMeasuresToLinkDataService.class);

        Screens.waitUntil(() -> text(home, R.id.tvWeight).equals("70.2"), 30000);
        assertEquals("3.0 kg", text(home, R.id.tvItemBone));
        assertEquals("181=70200 182=22 184=37 185=4 186=54", measures());
    }

    @Test
    public void earlierWeighingSyncedAfterTheFirstWeightKeepsItsDay() throws Exception {
        pairAndWeighFirst();
        follow(HomeActivity.class);

        // The scale's clock set two days back for one weighing: a weighing of two days ago.
        Field clock = SimulatedScale.class.getDeclaredField("mClockOffset");
        clock.setAccessible(true);
        long offset = clock.getLong(mScale);
        clock.setLong(mScale, offset - 2 * 24 * 3600);
        mScale.weigh(1, 70200, 22.0f, 54.0f, 37.0f, 3.0f);
        clock.setLong(mScale, offset);
        // A new SplashScreenActivity starts the app again, which triggers the background services
        // run below.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        follow(HomeActivity.class);
        run(PairingOnScaleService.class);
        run(SynchronizeOnScaleService.class);
        run(PostMeasuresToLinkDataService.class);

        Screens.waitUntil(() -> measures().contains("181=70200"), 30000);
        for (ServiceStandIn.Measure measure : mServer.measures(EMAIL)) {
            if (measure.value().equals("70200")) {
                // Only the 70200 measure is checked: it must carry the day two days before today,
                // not the sync day.
                assertEquals(LocalDate.now().minusDays(2).toString(), measure.date());
            }
        }
    }

    @Test
    public void backgroundSyncOfAnAbnormalWeighingAloneEndsItsNotification() throws Exception {
        mScale.weigh(1, 95000, 0, 0, 0, 0).normal = false;
        signIn(true, false);
        run(PairingOnScaleService.class);
        run(SynchronizeOnScaleService.class);
        run(PostMeasuresToLinkDataService.class);

        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        Screens.waitUntil(() -> {
            // The sync's notification must end with the SynchronizeFinish text even though nothing
            // was posted.
            Notification shown = shadowOf(manager).getNotification(PostMeasuresToLinkDataService.NOTIFICATION_ID);
            return shown != null && mApp.getString(R.string.SynchronizeFinish)
                    .equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }, 10000);
        assertEquals("", measures());
    }

    @Test
    public void weighingKeptAfterACutOffUploadIsPostedOnceSignedInAgain() throws Exception {
        Activity home = signIn(true, false);
        mScale.weigh(1, 62880, 23.8f, 51.2f, 36.1f, 2.6f);
        // Both the account's request key and the access token are revoked, so the upload fails and
        // the weighing stays unposted.
        mServer.revokeToken(mServer.account(EMAIL).requestKey());
        mServer.revokeToken(mToken);
        weighIn(home);
        assertEquals("", measures());

        // The failed upload leads the app to AuthentActivity; signing in through the web view form
        // returns to Home.
        follow(AuthentActivity.class).findViewById(R.id.btn_connect).performClick();
        Accounts.submitSignIn((AuthentWebViewActivity) follow(AuthentWebViewActivity.class), "email=anna%40example.org&password=secret");
        Activity again = follow(HomeActivity.class);
        run(PostMeasuresToLinkDataService.class);

        Screens.waitUntil(() -> mServer.measures(EMAIL).size() == 5, 20000);
        // The kept weighing is posted once, and 62880 is shown as 62.9 after rounding.
        assertEquals("181=62880 182=24 184=36 185=4 186=51", measures());
        Screens.waitUntil(() -> text(again, R.id.tvWeight).equals("62.9"), 20000);
        assertEquals("2.6 kg", text(again, R.id.tvItemBone));
    }

    @Test
    public void scaleNotFoundThenFoundAfterTheInstructions() throws Exception {
        // The scale is not in pairing mode, so the search ends on ProductNotFoundActivity.
        pairing(false);
        Activity notFound = follow(ProductNotFoundActivity.class);
        notFound.findViewById(R.id.btAideAppairage).performClick();
        follow(HelpAppairageStep1Activity.class).findViewById(R.id.btnPairingProcessNextStep).performClick();
        // Pairing mode is switched on before step 2's next click, which starts the new search.
        mScale.pairingMode();
        follow(HelpAppairageStep2Activity.class).findViewById(R.id.btnPairingProcessNextStep).performClick();
        follow(ListProfilActivity.class);
    }

    @Test
    public void weighingForAnotherProfileInTheBackground() throws Exception {
        // This weighing is on slot 2, while signIn gives the user profile 01.
        mScale.weigh(2, 58000, 27.0f, 50.0f, 33.0f, 2.4f);
        signIn(true, false);
        run(PairingOnScaleService.class);
        run(SynchronizeOnScaleService.class);

        // Cancelling the profile mismatch dialog leaves the weighing unposted.
        answer("does not match your profile P01 (02)", R.id.btn_cancel);
        assertEquals("", measures());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        Activity home = signIn(true, false);
        // With Bluetooth off, the weigh-in asks the system to turn it on after the last help step.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        home.findViewById(R.id.btNewWeight).performClick();
        finishForResult(home, R.id.btnPairingProcessNextStep);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Screens.nextStarted(10000).getAction());
    }

    @Test
    public void noWeighingShowsTheWeightError() throws Exception {
        Activity home = signIn(true, false);
        home.findViewById(R.id.btNewWeight).performClick();
        finishForResult(home, R.id.btnPairingProcessNextStep);
        follow(GetWeightErrorActivity.class);
        assertEquals("", measures());
    }

    @Test
    public void onlyAnAbnormalWeighingShowsTheWeightError() throws Exception {
        Activity home = signIn(true, false);
        mScale.weigh(1, 95000, 0, 0, 0, 0).normal = false;
        home.findViewById(R.id.btNewWeight).performClick();
        finishForResult(home, R.id.btnPairingProcessNextStep);
        follow(SynchronizeActivity.class);
        follow(GetWeightErrorActivity.class);
        assertEquals("", measures());
    }

    @Test
    public void weighingKeptWhenTheServiceCannotBeReached() throws Exception {
        Activity home = signIn(true, false);
        mScale.weigh(1, 62880, 23.8f, 51.2f, 36.1f, 2.6f);
        // With the server stopped, sync fails; the weighing stays in OnScale700Manager, checked
        // here to within 0.01.
        mServer.stop();
        home.findViewById(R.id.btNewWeight).performClick();
        finishForResult(home, R.id.btnPairingProcessNextStep);
        follow(SynchronizeActivity.class);
        follow(GetWeightErrorActivity.class);
        assertEquals(62.88f, OnScale700Manager.getInstance().getWeights().get(0).getmWeight(), 0.01f);
    }

    @Test
    public void deviceHomeShowsTheScaleWeightAndChart() throws Exception {
        // These measures are posted directly to the server before the app starts, so the device
        // home loads them at once.
        postMeasures("181=81400", "182=26", "184=34", "185=4", "186=50");
        signIn(true, true).findViewById(R.id.rlTitleOnScale700).performClick();
        Activity device = follow(HomeChoiceDeviceActivity.class);

        Screens.waitUntil(() -> text(device, R.id.tvWeight).equals("81.4"), 10000);
        assertEquals(View.VISIBLE, device.findViewById(R.id.llDonutChart).getVisibility());
        assertEquals("26 %", text(device, R.id.tvItemFat));
        assertEquals("34 %", text(device, R.id.tvItemMuscle));
        assertEquals("3.3 kg", text(device, R.id.tvItemBone));
    }

    // ---------------------------------------------------------------------------------------------

    /** A new scale paired in pairing mode, a new profile and its first weighing, 72.5 kg on P01. */
    private void pairAndWeighFirst() throws Exception {
        pairing(true);
        follow(ListProfilActivity.class).findViewById(R.id.btnCreateProfil).performClick();
        follow(HelpAppairageStep5Activity.class).findViewById(R.id.btnPairingProcessNextStep).performClick();
        mScale.weigh(1, 72500, 21.5f, 55.2f, 38.4f, 3.1f);
        follow(SynchronizeActivity.class);
        answer("first weight is saved under profile P01", R.id.btn_ok);
    }

    /**
     * From Home to the scale's search: add a product, the scale, the note and the two steps, the
     * scale in pairing mode or not.
     */
    private void pairing(boolean pairingMode) throws Exception {
        // Signs in without a saved scale, so Home offers product detection, and the dialog about
        // Strava is dismissed.
        signIn(false, false).findViewById(R.id.btDetecterProduit).performClick();
        answer("Strava", R.id.btn_cancel);
        follow(SelectProductActivity.class).findViewById(R.id.btSelectOnScale700).performClick();
        follow(ProductManagerNoteActivity.class).findViewById(R.id.btnPairingProcessNextStep).performClick();
        follow(HelpAppairageStep1Activity.class).findViewById(R.id.btnPairingProcessNextStep).performClick();
        Activity step2 = follow(HelpAppairageStep2Activity.class);
        // Without pairing mode, the search that the click below starts does not find the scale.
        if (pairingMode) {
            mScale.pairingMode();
        }
        step2.findViewById(R.id.btnPairingProcessNextStep).performClick();
    }

    /**
     * Start-up of the app for the signed-in user, up to Home; with the scale (and a watch) as
     * pairing left them: saved, profile 01 named for the user.
     */
    private Activity signIn(boolean scale, boolean watch) throws Exception {
        PreferenceManager prefs = PreferenceManager.getInstance();
        // The preferences are loaded before the token and the user's ldid are written, so a later
        // load does not replace them.
        prefs.load(mApp);
        prefs.setPririlioAccessToken(mToken);
        GUser user = new GUser();
        user.setLdid(mServer.account(EMAIL).ldid());
        prefs.loadUserPref(mApp, user);
        if (scale) {
            GDeviceInfo info = device("Scale 700", OnScale700.ONSCALE700_BROADCAST, mScale.address());
            StringBuilder password = new StringBuilder();
            for (byte b : mScale.password) {
                // Each password byte becomes two lowercase hex digits; for example, byte -1
                // formats as ff, since Formatter treats a negative byte as unsigned.
                password.append(String.format("%02x", b));
            }
            info.setPassword(password.toString());
            prefs.saveLastDevice(2001, info);
            prefs.saveProtocolForLastDevice(2001, "BLE_OnScale700");
            prefs.saveConnectivityForLastDevice(2001, "BLE");
            // The saved profile 01 and slot 0's name Anna make the scale's first profile the
            // user's.
            prefs.saveOnScaleProfilUser("01");
            mScale.slots[0].name = "Anna";
        }
        if (watch) {
            prefs.saveLastDevice(2000, device("ONmove 200", OnMove200.ONMOVE200_BROADCAST, "00:1A:7D:20:00:01"));
        }
        // The splash runs the app's start-up from the saved preferences; follow then opens screens
        // until Home.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return follow(HomeActivity.class);
    }

    /**
     * Only the name, broadcast names and MAC address are set; the serial and firmware stay unset.
     */
    private static GDeviceInfo device(String name, List<String> broadcast, String address) {
        GDeviceInfo info = new GDeviceInfo();
        info.setDeviceName(name);
        info.setDeviceBroadcast(broadcast);
        info.setMACAddress(address);
        return info;
    }

    /** "New weight" clicked on a home screen: the last step for a result, then the sync. */
    private void weighIn(Activity home) throws Exception {
        home.findViewById(R.id.btNewWeight).performClick();
        finishForResult(home, R.id.btnPairingProcessNextStep);
        Activity sync = follow(SynchronizeActivity.class);
        // The sync screen finishing, waited for up to 60000, marks the end of the weigh-in.
        Screens.waitUntil(sync::isFinishing, 60000);
    }

    /** Opens the screen the caller started for a result, clicks a button and hands its result back. */
    private static void finishForResult(Activity caller, int button) throws Exception {
        // The help step is started for a result, so the helper builds and opens it itself.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        // The same start is also taken off the application's list of started activities, so follow
        // does not open it a second time.
        shadowOf(caller.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(request.getComponent().getClassName()), request);
        // The calling activity is set before setup, so the step sees its caller from its first
        // lifecycle call.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        Activity screen = controller.setup().get();
        screen.findViewById(button).performClick();
        // The step's result code and intent are handed to the caller as if it had finished, so the
        // caller goes on to the sync.
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the next start of this service, as the system would. */
    private void run(Class<? extends IntentService> service) {
        Intent[] next = new Intent[1];
        // getNextStartedService consumes each start, so starts of other service classes that come
        // earlier are dropped while waiting.
        Screens.waitUntil(() -> {
            Intent intent = shadowOf(mApp).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(service.getName())) {
                next[0] = intent;
            }
            return next[0] != null;
        }, 60000);
        // One start command with startId 1 is delivered to a newly created service.
        Robolectric.buildIntentService(service, next[0]).create().startCommand(0, 1);
    }

    /** The user's measures on the service, "unit=value" in the order posted. */
    private String measures() {
        // Every measure is joined into one line, so an empty string means nothing was posted.
        return mServer.measures(EMAIL).stream().map(m -> m.unitId() + "=" + m.value()).collect(Collectors.joining(" "));
    }

    /** Measures of an earlier weighing, posted to LinkData today. */
    private void postMeasures(String... unitValues) throws Exception {
        ServiceStandIn.Account account = mServer.account(EMAIL);
        for (String unitValue : unitValues) {
            String[] parts = unitValue.split("=");
            // Each measure is its own POST for today, with the account's request key, and each
            // must answer 200.
            HttpURLConnection connection = (HttpURLConnection) new URL(mServer.baseUrl() + "linkdata/users/" + account.ldid()
                    + "/measures.xml?date=" + LocalDate.now()).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("x-api-key", "onconnect-android");
            connection.setRequestProperty("x-linkdata-requestkey", account.requestKey());
            connection.setDoOutput(true);
            connection.getOutputStream().write(("unitid=" + parts[0] + "&value=" + parts[1]).getBytes(StandardCharsets.UTF_8));
            assertEquals(200, connection.getResponseCode());
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for a dialog showing this text and clicks one of its buttons. */
    private static void answer(String text, int button) {
        // Every shown dialog is checked on each poll; the last showing one whose tv_info contains
        // the text is clicked.
        Dialog[] found = new Dialog[1];
        Screens.waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView info = dialog.findViewById(R.id.tv_info);
                // Dialogs without a tv_info view are skipped.
                if (dialog.isShowing() && info != null && info.getText().toString().contains(text)) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        }, 60000);
        found[0].findViewById(button).performClick();
    }

    /** Opens the screens the app starts, as the system would, until one of this class. */
    private static Activity follow(Class<? extends Activity> cls) throws Exception {
        Intent next;
        while ((next = Screens.nextStarted(60000)) != null) {
            // Starts without a component are skipped, and every screen started before the wanted
            // one is opened along the way.
            if (next.getComponent() != null) {
                Activity screen = Screens.open(next);
                if (cls.isInstance(screen)) {
                    return screen;
                }
            }
        }
        // Reached once nextStarted returns null before a screen of the wanted class appears.
        throw new AssertionError("never reached " + cls.getSimpleName());
    }
}
