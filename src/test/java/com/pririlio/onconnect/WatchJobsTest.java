/*
 * Exercises the watch features end to end: pairing, session transfer and deletion, history and
 * sharing, the fastFix file transfer, recovery from a lost watch, and Bluetooth connection events.
 * setUp starts a ServiceStandIn server on a free port, registers one user and installs a
 * SimulatedWatch holding two sessions on a BleBench; tearDown stops the server and resets the
 * devices. Most tests sign in through the splash screen, then walk the app's screens with follow,
 * which opens each started intent as the system would until the expected activity appears.
 * waitDialog and fastForward poll for dialogs or advance the main looper, and results are checked
 * on both the watch and the server.
 */
package com.pririlio.onconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.connectivity.BouchonBLE;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.connectivity.rxble.ImplRxAndroidBleConnector;
import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.utils.ParserUtils;
import com.pririlio.onconnect.dialog.PririlioAlertCheckDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ui.UIUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.ServiceStandIn;
import standin.SimulatedWatch;

/** The watch's jobs, from the screens the app opens, against the simulated watch and the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {

    private static final String EMAIL = "leo@example.org";
    private static final String SERIAL = "OM200A0042";
    /**
     * Raw session data given to the simulated watch and to the BouchonBLE frame builders; the
     * assertions below tie MAY_RUN to the session starting 2024-05-12 08:30 and JUNE_RIDE to the
     * one starting 2024-06-02 18:05.
     */
    private static final int[] MAY_RUN = {7, 24, 5, 12, 8, 30, 0, 40, 45764000, 4835700};
    private static final int[] JUNE_RIDE = {8, 24, 6, 2, 18, 5, 1, 60, 47218400, -1553600};

    /**
     * All four fields are rebuilt in setUp for each test, so no server, token or watch state is
     * shared between tests.
     */
    private ServiceStandIn mServer;
    private String mToken;
    private SimulatedWatch mWatch;
    private BleBench mBench;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port; its URL goes into onconnect.server before
        // OnConnectAPI.initConfig runs and before any screen is built.
        mServer = ServiceStandIn.start(0);
        System.setProperty("onconnect.server", mServer.baseUrl());
        OnConnectAPI.initConfig(0);
        WatchSupport.resetDevices();
        // register returns the new account's token, which signIn stores so that start-up goes
        // straight to Home.
        mToken = mServer.register("Leo", "Durand", EMAIL, "secret", 1, "1985-06-20");
        // Loaded before knownWatch, signIn or any test writes preferences.
        PreferenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        // The address is the one knownWatch saves as the last device; 200 is the model shown in
        // the scan name "ONmove 200", and 252 the firmware that fastFixNeedsFirmware252 contrasts
        // with 250.
        mWatch = new SimulatedWatch("00:11:22:33:44:55", SERIAL, 200, 252, MAY_RUN, JUNE_RIDE);
        mBench = BleBench.install(mWatch);
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped first and the devices reset after it, mirroring setUp.
        mServer.stop();
        WatchSupport.resetDevices();
    }

    @Test
    public void pairNewWatch() throws Exception {
        Activity home = signIn();
        // Taken before the click so that clickDialog waits for the prompt that shows after it,
        // rather than one already on screen.
        Dialog partnerApp = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.btDetecterProduit).performClick();
        clickDialog(partnerApp, R.id.btn_cancel); // Strava: later
        follow(SelectProductActivity.class).findViewById(R.id.btSelectOnMove200).performClick();
        Activity help = follow(HelpAppairageActivity.class);
        help.findViewById(R.id.btn_relaunch_search).performClick();
        follow(PairingProductActivity.class);
        Activity list = follow(ListSeanceActivity.class);

        // Pairing saves the watch as the last device of type 2000, registers it on the server with
        // modelId 25 and firmwareId 3, and the session list then shows both of the watch's
        // sessions.
        assertEquals(SERIAL, PreferenceManager.getInstance().getLastDevice(2000).getSerialNumber());
        assertEquals("[Device[modelId=25, serial=" + SERIAL + ", firmwareId=3]]", mServer.devices(EMAIL).toString());
        assertEquals(2, ((ListView) list.findViewById(R.id.lvListSeance)).getAdapter().getCount());
    }

    @Test
    public void transferSessions() throws Exception {
        knownWatch();
        Activity home = signIn();
        home.findViewById(R.id.btTransfertSeance).performClick();
        follow(PairingProductActivity.class);
        Activity list = follow(ListSeanceActivity.class);
        assertEquals(2, ((ListView) list.findViewById(R.id.lvListSeance)).getAdapter().getCount());
        // Captured so that waitDialog returns the delete prompt shown after the upload, not this
        // earlier dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.btnTransferSeance).performClick();
        follow(UploadSceanceActivity.class);

        // both sent, then the delete prompt: delete, and remember the choice
        Dialog prompt = waitDialog(before);
        assertTrue(prompt instanceof PririlioAlertCheckDialog);
        ((CheckBox) prompt.findViewById(R.id.cb_remember_choice)).setChecked(true);
        prompt.findViewById(R.id.btn_ok).performClick();
        follow(UpdateTrainingActivity.class);
        Activity training = follow(TrainingActivity.class);

        // With the box checked, deleting empties the watch and saves both remember-choice and
        // auto-delete.
        assertEquals(List.of(), mWatch.activityIds());
        assertTrue(PreferenceManager.getInstance().isRememberMyChoice() && PreferenceManager.getInstance().isDeleteAuto());
        List<ServiceStandIn.StoredActivity> stored = mServer.activities(EMAIL);
        assertEquals(2, stored.size());
        // Sessions are stored in the watch's order, May first; summary key "5" holds the value the
        // session screen shows as its distance.
        assertEquals("2024-05-12 08:30:00", stored.get(0).startDate());
        assertEquals("560", stored.get(0).summary().get("5"));
        assertEquals("300", stored.get(1).summary().get("24"));
        assertEquals(List.of(), mServer.stravaUploads());
        // by month, oldest first
        ViewGroup months = training.findViewById(R.id.ll_containerTraining);
        assertEquals(2, months.getChildCount());
        assertEquals("MAY", ((TextView) months.getChildAt(0).findViewById(R.id.tv_titleMonth)).getText().toString());
        assertEquals("JUNE", ((TextView) months.getChildAt(1).findViewById(R.id.tv_titleMonth)).getText().toString());
    }

    @Test
    public void uploadKeepsEveryMeasure() throws Exception {
        uploaded(MAY_RUN);
        String xml = mServer.activities(EMAIL).get(0).xml();
        // 40 points five seconds apart, each with its heart rate, the first and the last ones too
        assertEquals(40, xml.split("<VALUE id=\"1\">", -1).length - 1);
    }

    @Test
    public void historyAndSessionDetail() throws Exception {
        uploaded(MAY_RUN, JUNE_RIDE);
        Activity home = signIn();
        home.findViewById(R.id.bt_activity).performClick();
        follow(UpdateTrainingActivity.class);
        ViewGroup months = follow(TrainingActivity.class).findViewById(R.id.ll_containerTraining);
        // Months are listed oldest first, so child 0 is May, and its first row is the May session.
        ViewGroup may = months.getChildAt(0).findViewById(R.id.ll_containerMonth);
        may.getChildAt(0).findViewById(R.id.bt_activity).performClick();
        Activity session = follow(SessionActivity.class);
        // The date is shown as day/month/year, then the 24-hour time.
        assertEquals("12/05/2024 - 08:30", ((TextView) session.findViewById(R.id.tvDate)).getText().toString());
        assertEquals(UIUtils.convertKm("560"), ((TextView) session.findViewById(R.id.tvDistance)).getText().toString());

        // share: the server gives a code, sent on through the share sheet
        session.findViewById(R.id.btShareSession).performClick();
        // The share starts a chooser whose EXTRA_INTENT carries the text, which must end with the
        // share token the server recorded for the May activity.
        Intent chooser = Screens.nextStarted(10000);
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The id is found first, then the activities are read again so the token set by the share
        // request is seen.
        String id = mServer.activities(EMAIL).stream().filter(a -> a.startDate().startsWith("2024-05")).findFirst().get().id();
        String token = mServer.activities(EMAIL).stream().filter(a -> a.id().equals(id)).findFirst().get().shareToken();
        assertTrue(shared, token != null && shared.endsWith(token));

        // delete, once confirmed
        Dialog before = ShadowDialog.getLatestDialog();
        // The delete takes effect only after OK; the session screen then finishes and only the
        // June session is left.
        session.findViewById(R.id.btDeleteSession).performClick();
        clickDialog(before, R.id.btn_ok);
        Screens.waitUntil(session::isFinishing, 10000);
        assertEquals(1, mServer.activities(EMAIL).size());
        assertTrue(mServer.activities(EMAIL).get(0).startDate().startsWith("2024-06"));
    }

    @Test
    public void gpsFastFix() throws Exception {
        knownWatch();
        signIn();
        // Opens PairingProductActivity directly with the intent the fastFix screen's retry would
        // build, skipping Home's buttons.
        Screens.open(fastFixPairing());
        Activity fastFix = follow(UpdateFastFixActivity.class);
        Dialog before = ShadowDialog.getLatestDialog();
        // 4005 bytes: 251 packets, each sent half a second after the echo of the previous one
        fastForward(() -> mWatch.fastFixEnded(), 200000);
        // The file on the watch must match the server's bytes exactly, and the screen must read
        // 100%.
        assertArrayEquals(mServer.fastFixBytes(), mWatch.fastFixFile());
        assertEquals("100%", ((TextView) fastFix.findViewById(R.id.tvPercentProgress)).getText().toString());
        Dialog growl = waitDialog(before);
        assertEquals(fastFix.getString(R.string.GrowlFastFixUploadSuccess), ((TextView) growl.findViewById(R.id.tv_info)).getText().toString());
        follow(HomeActivity.class);
    }

    @Test
    public void fastFixGoesOnWhenTheUserComesBack() throws Exception {
        knownWatch();
        signIn();
        Screens.open(fastFixPairing());
        Intent next;
        // Opens screens until the intent for UpdateFastFixActivity, which is then built here with
        // a controller so its lifecycle can be driven; a timeout yields null and fails here.
        while (!UpdateFastFixActivity.class.getName().equals((next = Screens.nextStarted(30000)).getComponent().getClassName())) {
            Screens.open(next);
        }
        ActivityController<UpdateFastFixActivity> fastFix = Robolectric.buildActivity(UpdateFastFixActivity.class, next).setup();
        Dialog before = ShadowDialog.getLatestDialog();
        // Waits until the watch has started to receive the file, so the screen is left and resumed
        // mid-transfer.
        fastForward(() -> mWatch.fastFixFile() != null, 200000);
        // the user leaves the screen and comes back while the file is sent
        fastFix.pause().stop().restart().start().resume();
        fastForward(() -> mWatch.fastFixEnded(), 200000);
        assertArrayEquals(mServer.fastFixBytes(), mWatch.fastFixFile());
        Dialog growl = waitDialog(before);
        assertEquals(fastFix.get().getString(R.string.GrowlFastFixUploadSuccess), ((TextView) growl.findViewById(R.id.tv_info)).getText().toString());
        follow(HomeActivity.class);
    }

    @Test
    public void fastFixNeedsFirmware252() throws Exception {
        knownWatch();
        mBench.remove(mWatch);
        // Same address and serial but firmware 250 and no sessions; the fastFix screen must lead
        // on to UpdateFastFixActivityError.
        mBench.add(new SimulatedWatch(mWatch.address(), SERIAL, 200, 250));
        signIn();
        Screens.open(fastFixPairing());
        follow(UpdateFastFixActivity.class);
        follow(UpdateFastFixActivityError.class);
        assertNull(mWatch.fastFixFile());
    }

    @Test
    public void watchNotFound() throws Exception {
        knownWatch();
        // Removed before sign-in, so neither the saved address nor a new search finds a watch.
        mBench.remove(mWatch);
        Activity home = signIn();
        home.findViewById(R.id.btTransfertSeance).performClick();
        follow(PairingProductActivity.class);
        // the saved watch does not answer, nor does a search find one
        Activity notFound = follow(ProductNotFoundActivity.class);
        // Registers an app for SENDTO mailto: so the replace-product link has a mail app to
        // resolve; the started intent wraps the SENDTO intent in EXTRA_INTENT.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "Compose";
        mailApp.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        notFound.findViewById(R.id.lnkReplaceProduct).performClick();
        Intent mail = Screens.nextStarted(5000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        notFound.findViewById(R.id.btAideAppairage).performClick();
        Activity help = follow(HelpAppairageActivity.class);
        // Putting the watch back before relaunching the search lets it be found, and the session
        // list then opens.
        mBench.add(mWatch);
        help.findViewById(R.id.btn_relaunch_search).performClick();
        follow(PairingProductActivity.class);
        follow(ListSeanceActivity.class);
    }

    @Test
    public void cancelTheSessionInProgress() throws Exception {
        Activity upload = transfer();
        ListView rows = upload.findViewById(R.id.lvUploadSceance);
        // Row 0 is being sent when its own cancel button is clicked.
        waitInProgress(rows, 0);
        rows.getChildAt(0).findViewById(R.id.btnCancel).performClick();
        // the other one is sent; both are kept on the watch
        clickDialog(null, R.id.btn_cancel);
        follow(TrainingActivity.class);
        assertEquals(1, mServer.activities(EMAIL).size());
        assertEquals("2024-06-02 18:05:00", mServer.activities(EMAIL).get(0).startDate());
        assertEquals(List.of(7, 8), mWatch.activityIds());
    }

    @Test
    public void cancelAllAfterTheFirstSession() throws Exception {
        Activity upload = transfer();
        ListView rows = upload.findViewById(R.id.lvUploadSceance);
        // Waiting for row 1 means the first session has already been sent before everything is
        // cancelled.
        waitInProgress(rows, 1);
        upload.findViewById(R.id.btnCancelUpload).performClick();
        // only the session sent is deleted from the watch
        Dialog prompt = waitDialog(null);
        assertEquals(upload.getString(R.string.AlertCheckDeleteBeforeTransfertText),
                ((TextView) prompt.findViewById(R.id.tv_info)).getText().toString());
        prompt.findViewById(R.id.btn_ok).performClick();
        follow(TrainingActivity.class);
        assertEquals(1, mServer.activities(EMAIL).size());
        // Only id 8 remains, so the session already sent was deleted and the cancelled one kept.
        assertEquals(List.of(8), mWatch.activityIds());
    }

    @Test
    public void deleteAnsweredAfterItsTimeoutIsNotTakenForTheNext() throws Exception {
        // this watch answers each delete only when the test lets it, in the order asked
        List<Runnable> answers = new CopyOnWriteArrayList<>();
        SimulatedWatch slow = new SimulatedWatch(mWatch.address(), SERIAL, 200, 252, MAY_RUN, JUNE_RIDE) {
            @Override
            public void onWrite(UUID characteristic, byte[] command, Link link) {
                // Writes whose first byte is 0x51 are held in answers, in arrival order, to be run
                // by the test; all other writes are answered at once.
                if (command[0] == 0x51) {
                    answers.add(() -> super.onWrite(characteristic, command, link));
                } else {
                    super.onWrite(characteristic, command, link);
                }
            }
        };
        mBench.remove(mWatch);
        mBench.add(slow);
        transfer();
        Dialog prompt = waitDialog(null);
        assertTrue(prompt instanceof PririlioAlertCheckDialog);
        prompt.findViewById(R.id.btn_ok).performClick();
        // the first delete times out (5 s of real time), and the second one is asked
        Screens.waitUntil(() -> answers.size() == 2, 15000);
        // The progress dialog shown while the second delete waits for its answer.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The late answer to the first delete arrives and a second of looper time passes; the
        // dialog must still be showing, so that answer was not taken for the second delete.
        answers.get(0).run();
        Screens.runUntil(() -> false, 1000);
        assertTrue(progress.isShowing());
        // The second answer ends the deletes; waitDialog(progress) then waits for a dialog newer
        // than the progress one.
        answers.get(1).run();
        waitDialog(progress);
        follow(UpdateTrainingActivity.class);
        assertEquals(List.of(), slow.activityIds());
    }

    @Test
    public void reconnectAfterTheWatchIsLost() throws Exception {
        knownWatch();
        signIn().findViewById(R.id.btTransfertSeance).performClick();
        follow(ListSeanceActivity.class).findViewById(R.id.btnTransferSeance).performClick();
        // Built with a controller instead of follow, so the transfer can be stopped while the
        // search screen covers it and restarted afterwards.
        ActivityController<UploadSceanceActivity> upload =
                Robolectric.buildActivity(UploadSceanceActivity.class, Screens.nextStarted(5000)).setup();
        waitInProgress(upload.get().findViewById(R.id.lvUploadSceance), 0);
        // Removing the watch while row 0 is in progress makes the app show its lost-watch dialog.
        mBench.remove(mWatch);
        Dialog lost = waitDialog(null);
        // the user reads the message: the download cut off has stopped waiting for its frames
        // (5 s of real time) by the time the search starts
        Screens.runUntil(() -> false, 5500);
        mBench.add(mWatch);
        lost.findViewById(R.id.btn_ok).performClick();
        // the search screen over the transfer finds the watch again and closes
        Intent search = Screens.nextStarted(5000);
        // Paused and stopped as the system would when the search screen covers it, and restarted
        // only once that screen has finished.
        upload.pause().stop();
        Activity pairing = Screens.open(search);
        Screens.waitUntil(pairing::isFinishing, 30000);
        upload.restart().start().resume();
        // the transfer goes on from the session it was sending
        clickDialog(lost, R.id.btn_cancel);
        follow(TrainingActivity.class);
        // Both sessions reach the server despite the loss.
        assertEquals(2, mServer.activities(EMAIL).size());
    }

    @Test
    public void watchDashboard() throws Exception {
        knownWatch();
        // A second saved device of type 2001 sits beside the watch; clicking the watch's title
        // must still open its dashboard.
        GDeviceInfo scale = new GDeviceInfo();
        scale.setDeviceName("Scale 700");
        scale.setDeviceBroadcast(List.of("Scale 700"));
        PreferenceManager.getInstance().saveLastDevice(2001, scale);
        Activity home = signIn();
        home.findViewById(R.id.rlTitleOnMove200).performClick();
        Activity dashboard = follow(HomeChoiceDeviceActivity.class);
        // The dashboard stays open behind PreferenceActivity, so its transfer button is clicked
        // next and leads through pairing to the session list.
        dashboard.findViewById(R.id.btPreferences).performClick();
        follow(PreferenceActivity.class);
        dashboard.findViewById(R.id.btTransfertSeance).performClick();
        follow(PairingProductActivity.class);
        follow(ListSeanceActivity.class);
    }

    @Test
    public void bluetoothStartedAgainAfterItsStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> events = new CopyOnWriteArrayList<>();
        // Records only error, disconnect, connected and ready, so the final list shows exactly
        // which of these were reported and how often.
        IConnectivity.IDeviceListener listener = new IConnectivity.IDeviceListener() {
            @Override public void onError(int code, String message) { events.add("error"); }
            @Override public void onDisconnect() { events.add("disconnect"); }
            @Override public void onConnecting() { }
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onConnect() { }
            @Override public void onReady() { events.add("ready"); }
        };
        GDeviceInfo info = new GDeviceInfo();
        info.setMACAddress(mWatch.address());
        // Device type 2000 with the BLE_V3 protocol over BLE, the same values knownWatch saves.
        IGActivityDevice watch = DeviceFactory.getDeviceStr(2000, "BLE_V3", "BLE");
        watch.getConnection().init(app, listener, null);
        Screens.waitUntil(() -> events.contains("ready"), 5000);
        // Cleared after stopServices so only the events of the second init are counted.
        watch.stopServices();
        events.clear();
        // started again: ready once its service is bound again, and each event told once
        watch.getConnection().init(app, listener, null);
        // init must not report ready at once; ready comes only once the service is bound again.
        assertEquals(List.of(), events);
        Screens.waitUntil(() -> events.contains("ready"), 5000);
        watch.connect(info);
        Screens.waitUntil(() -> events.contains("connected"), 10000);
        // Half a second more, so a duplicated ready or connected event would show up in the list.
        Screens.runUntil(() -> false, 500);
        assertEquals(List.of("ready", "connected"), events);
    }

    @Test
    public void scanReportsToItsLatestListenerUnderTheAdvertisedName() throws Exception {
        ImplRxAndroidBleConnector scanner = ImplRxAndroidBleConnector.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(scanner.isConnected());
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> latest = new CopyOnWriteArrayList<>();
        // The second call replaces the first listener, so the first list must stay empty while the
        // latest one hears the watch.
        scanner.listDevices(scanListener(first));
        scanner.listDevices(scanListener(latest));
        Screens.waitUntil(() -> latest.contains("ONmove 200 " + mWatch.address()), 5000);
        assertEquals(List.of(), first);
        // a watch the phone holds no name for, named in what it advertises
        SimulatedWatch unnamed = new SimulatedWatch("00:11:22:33:44:66", "OM200A0043", 220, 252);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Iterates a copy, so a callback that changes the adapter's list while handling the result
        // does not break the loop.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(adapter.getRemoteDevice(unnamed.address()), -60, unnamed.scanRecord());
        }
        // The name comes from model 220 in the advertised record, since the phone holds no name
        // for this address.
        Screens.waitUntil(() -> latest.contains("ONmove 220 " + unnamed.address()), 5000);
        scanner.stopScanIfRunning();
    }

    /**
     * Adds "name address" for each device found and "error" on an error, the forms the scan test
     * looks for.
     */
    private static IConnectivity.IScanDeviceListener scanListener(List<String> found) {
        return new IConnectivity.IScanDeviceListener() {
            @Override public void onError(int code, String message) { found.add("error"); }
            @Override public void onDeviceFound(String name, String address, String model) { found.add(name + " " + address); }
            @Override public void onFinishScan() { }
        };
    }

    /** A known watch's transfer from Home, up to its screen (the watch's sessions all chosen). */
    private Activity transfer() throws Exception {
        // Saves the watch as known, signs in and starts a transfer of all sessions from the
        // session list.
        knownWatch();
        signIn().findViewById(R.id.btTransfertSeance).performClick();
        follow(ListSeanceActivity.class).findViewById(R.id.btnTransferSeance).performClick();
        return follow(UploadSceanceActivity.class);
    }

    /** Waits for this row of the transfer to be in progress. */
    private static void waitInProgress(ListView rows, int row) {
        // The child count is checked first because rows only exist once the list has laid them
        // out.
        Screens.waitUntil(() -> rows.getChildCount() > row
                && rows.getChildAt(row).findViewById(R.id.rlProgress).getVisibility() == View.VISIBLE, 30000);
    }

    /** PairingProductActivity towards the fast fix (next screen 1), as the fast-fix screen's retry opens it. */
    private Intent fastFixPairing() {
        // Extras describe the saved watch (type 2000, BLE_V3, BLE, ONmove broadcast names);
        // PARAM_NEXT_SCREEN 1 sends pairing on to the fastFix screen.
        return new Intent(RuntimeEnvironment.getApplication(), PairingProductActivity.class)
                .putExtra("PARAM_FIND_NEW_DEVICE_BL", false)
                .putExtra("PARAM_FIND_DEVICE_TYPE", 2000)
                .putExtra("PARAM_FIND_DEVICE_PROTOCOL", "BLE_V3")
                .putExtra("PARAM_FIND_DEVICE_CONN", "BLE")
                .putExtra("PARAM_FIND_DEVICE_NAME", "ONmove")
                .putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", new ArrayList<>(OnMove200.ONMOVE200_BROADCAST))
                .putExtra("PARAM_NEXT_SCREEN", 1);
    }

    /** Runs the main looper a second of its clock at a time until the condition holds. */
    private static void fastForward(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The timeout is checked before each advance, so at most timeoutMs/1000 passes run, for
        // example 200 passes for 200000; the 5 ms sleep gives other threads time to act on each
        // step.
        for (long t = 0; !condition.getAsBoolean(); t += 1000) {
            assertTrue("timed out", t < timeoutMs);
            WatchSupport.idleFor(1000);
            Thread.sleep(5);
        }
    }

    /** The user's account holds these sessions, sent as the app sends a transfer's. */
    private void uploaded(int[]... sessions) throws Exception {
        // The user carries the server account's ldid and request key, so LinkData sends under this
        // account.
        GUser user = new GUser();
        user.setLdid(mServer.account(EMAIL).ldid());
        user.setRequestKey(mServer.account(EMAIL).requestKey());
        for (int[] session : sessions) {
            ArrayList<GActivity> headers = new ArrayList<>();
            for (byte[] frame : BouchonBLE.headerFrames(session)) {
                ParserUtils.parseHeaderActivity(frame, headers, new ArrayList<>(), null, false);
            }
            // The first parsed header becomes the activity; its sport id is set to the watch
            // default before the data frames fill it.
            GActivity activity = headers.get(0);
            activity.getActivityheader().setSportId(OnMove200.ONMOVE200_DEFAULT_SPORT_ID);
            for (byte[] frame : BouchonBLE.dataFrames(session)) {
                ParserUtils.parseActivity(frame, activity);
            }
            int before = mServer.activities(EMAIL).size();
            LinkData.sendActivity(RuntimeEnvironment.getApplication(), activity, user, null);
            // Waits for the server count to grow before the next session, so sends do not overlap.
            Screens.waitUntil(() -> mServer.activities(EMAIL).size() > before, 10000);
        }
    }

    /** The phone paired the watch for this user before. */
    private void knownWatch() {
        // Writes the same preferences pairing would: the watch as last device of type 2000 over
        // BLE with BLE_V3, firmware 252 and firmware id "3".
        GUser user = new GUser();
        user.setLdid(mServer.account(EMAIL).ldid());
        GDeviceInfo watch = new GDeviceInfo();
        watch.setDeviceName("ONmove");
        watch.setDeviceBroadcast(OnMove200.ONMOVE200_BROADCAST);
        watch.setMACAddress(mWatch.address());
        watch.setSerialNumber(SERIAL);
        watch.setModel("200");
        watch.setModelId(OnMove200.ONMOVE_MODELID_200_EU);
        watch.setFirmwareVersion("252");
        watch.setFirmwareVersionId("3");
        PreferenceManager pref = PreferenceManager.getInstance();
        pref.loadUserPref(RuntimeEnvironment.getApplication(), user);
        pref.saveLastDevice(2000, watch);
        pref.saveConnectivityForLastDevice(2000, "BLE");
        pref.saveProtocolForLastDevice(2000, "BLE_V3");
    }

    /** Waits for a dialog other than this one to show. */
    private static Dialog waitDialog(Dialog notThis) {
        // Compares by reference: null accepts any showing dialog, and a dialog reopened as the
        // same object is not seen as new.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != notThis && ShadowDialog.getLatestDialog().isShowing(), 30000);
        return ShadowDialog.getLatestDialog();
    }

    /** A signed-in user as start-up leaves them: the app's Home. */
    private Activity signIn() throws Exception {
        // The token must be stored before the splash is built, so that start-up finds a signed-in
        // user and opens Home.
        PreferenceManager.getInstance().setPririlioAccessToken(mToken);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return follow(HomeActivity.class);
    }

    /** Waits for a dialog other than this one to show, and clicks its button. */
    private static void clickDialog(Dialog notThis, int id) {
        waitDialog(notThis).findViewById(id).performClick();
    }

    /** Opens the screens the app starts, as the system would, until one of this class. */
    private static Activity follow(Class<? extends Activity> cls) throws Exception {
        Intent next;
        // Intents with no component are requests to the system and are skipped; other screens are
        // opened and left open, and 30 s with no new start ends the search with an AssertionError.
        while ((next = Screens.nextStarted(30000)) != null) {
            if (next.getComponent() != null) {
                Activity screen = Screens.open(next);
                if (cls.isInstance(screen)) {
                    return screen;
                }
            }
        }
        throw new AssertionError("never reached " + cls.getSimpleName());
    }
}
