/*
 * Robolectric tests of the watch settings screen and the Strava link, driven by clicks as a user
 * would make them. Setup starts a local ServiceStandIn server, points the app at it through the
 * onconnect.server system property, registers and signs in a user, saves a watch and installs a
 * browser. Tests move between screens with Screens.nextStarted and Screens.open, then read the
 * results back through the shared PreferenceManager, the stored Strava token or the server's
 * records. Asynchronous Strava calls report through listener into a one-element array that
 * Screens.waitUntil polls on the main looper.
 */
package com.pririlio.onconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.GActivityHeader;
import com.pririlio.onconnect.api.activity.GDataStream;
import com.pririlio.onconnect.api.activity.GMeasure;
import com.pririlio.onconnect.api.activity.GPoint;
import com.pririlio.onconnect.api.activity.GValue;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.apiexternal.ExternalAPI;
import com.pririlio.onconnect.apiexternal.ExternalAPIStrava;
import com.pririlio.onconnect.apiexternal.exceptions.ConnectionException;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.SportManager;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ui.OpenImageButton;
import com.pririlio.onconnect.utils.ui.tooltips.ToolTipView;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import standin.ServiceStandIn;

/** Watch settings and the Strava link, from the screens that open PreferenceActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Started fresh in signIn and stopped in stopServer, so accounts, tokens and uploads never
     * carry over between tests.
     */
    private ServiceStandIn server;
    private Application app;
    /**
     * The object PreferenceManager.getInstance returned during setup; assertions read back from it
     * what the screens saved.
     */
    private PreferenceManager pref;

    /** A signed-in user with a watch, as the app leaves things after sign-in and pairing. */
    @Before
    public void signIn() {
        server = ServiceStandIn.start(0);
        // unreachableStravaKeepsTheLink changes this property in the middle of a test to cut the
        // app off from the server, then restores it.
        System.setProperty("onconnect.server", server.baseUrl());
        OnConnectAPI.initConfig(0);
        app = RuntimeEnvironment.getApplication();
        // The returned token becomes the app's access token, and the account's ldid and request
        // key go into the GUser, so the app's user matches what the server registered.
        String token = server.register("Ann", "Lee", "ann@example.com", "secret1", 2);
        ServiceStandIn.Account account = server.account("ann@example.com");
        GUser user = new GUser();
        user.setLdid(account.ldid());
        user.setRequestKey(account.requestKey());
        user.setFirstName("Ann");
        user.setLastName("Lee");
        user.setEmail("ann@example.com");
        ((ONConnectApplication) app).setUser(user);
        pref = PreferenceManager.getInstance();
        pref.load(app);
        pref.setPririlioAccessToken(token);
        pref.loadUserPref(app, user);
        // The watch is saved under type 2000, the key that getDefautSportId(2000) and the
        // btSportForOnMove200 button are checked against below.
        pref.saveLastDevice(2000, device("ONmove 200"));
        // linkStrava needs a browser on the phone, so every test gets one.
        installBrowser();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void watchSettingsAreKeptForTransfers() throws Exception {
        // Besides the watch from setup, a scale is saved under type 2001, unlike
        // watchHomeWithoutScaleShowsTheTransferTip.
        pref.saveLastDevice(2001, device("Scale 700"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rlTitleOnMove200).performClick();
        // nextStarted refuses any permission request made on the way, and open then builds the
        // watch screen from the intent it returns.
        HomeChoiceDeviceActivity watch = Screens.open(Screens.nextStarted(5000));
        watch.findViewById(R.id.btPreferences).performClick();
        PreferenceActivity prefs = Screens.open(Screens.nextStarted(5000));

        Dialog dialog = sportDialog(prefs);
        // The assertions below expect sport 381 to be titled as cycling once it is picked.
        find(dialog.getWindow().getDecorView(), v -> isSport(v, 381)).performClick();
        // Idling runs the posted work, so the dialog's dismissal is done before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        String cycling = prefs.getString(R.string.SportCycling);
        assertEquals(cycling, ((OpenImageButton) prefs.findViewById(R.id.btSportForOnMove200)).getTitle());
        assertEquals(381, pref.getDefautSportId(2000));
        // Picking a default sport also adds it to the user's preferred sports.
        assertTrue(pref.getPreferedSport(prefs, prefs.getCurrentUser()).contains(381));

        // One click on this box must set both flags checked on the next line.
        prefs.findViewById(R.id.cbPrefAlwaysDelete).performClick();
        // UploadSceanceActivity.showPopupDelete deletes without asking when both are set.
        assertTrue(pref.isRememberMyChoice() && pref.isDeleteAuto());

        ViewGroup tips = prefs.findViewById(R.id.activity_main_tooltipframelayout);
        // A tip closes on a second click on the same icon or on a click on the tip itself; find
        // returns the first ToolTipView in the frame, or null when none is left.
        prefs.findViewById(R.id.rl_imToolTipDefautSport).performClick();
        ToolTipView tip = (ToolTipView) find(tips, ToolTipView.class::isInstance);
        assertEquals(prefs.getString(R.string.PreferencesSportHelp), tip.getText().toString());
        prefs.findViewById(R.id.rl_imToolTipDefautSport).performClick();
        assertNull(find(tips, ToolTipView.class::isInstance));
        prefs.findViewById(R.id.rl_imToolTipDelete).performClick();
        tip = (ToolTipView) find(tips, ToolTipView.class::isInstance);
        assertEquals(prefs.getString(R.string.PreferencesActivitiesHelp), tip.getText().toString());
        tip.performClick();
        assertNull(find(tips, ToolTipView.class::isInstance));

        // A second settings screen opened from the same watch screen must show the sport and
        // checkbox read back from the stored preferences.
        watch.findViewById(R.id.btPreferences).performClick();
        PreferenceActivity again = Screens.open(Screens.nextStarted(5000));
        assertEquals(cycling, ((OpenImageButton) again.findViewById(R.id.btSportForOnMove200)).getTitle());
        assertTrue(((CheckBox) again.findViewById(R.id.cbPrefAlwaysDelete)).isChecked());
    }

    @Test
    public void anotherUsersSportsAreNotListedAsHis() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btPreferences).performClick();
        PreferenceActivity prefs = Screens.open(Screens.nextStarted(5000));
        Dialog dialog = sportDialog(prefs);
        // Ann picks sport 381 first, so her list has a sport of her own and the dialog's header
        // reads as her sports.
        find(dialog.getWindow().getDecorView(), v -> isSport(v, 381)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pref.getPreferedSport(prefs, prefs.getCurrentUser()).contains(381));
        Dialog again = sportDialog(prefs);
        TextView mine = (TextView) find(again.getWindow().getDecorView(), v -> v.getId() == R.id.tvMesSports);
        assertEquals(prefs.getString(R.string.LightboxTypeSportsMySports), mine.getText().toString());
        again.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A second account, Bob, becomes the app's user with his own preferences loaded; his
        // dialog must show the all-sports header, because Ann's choice is not his.
        server.register("Bob", "Ray", "bob@example.com", "secret2", 1);
        GUser bob = new GUser();
        bob.setLdid(server.account("bob@example.com").ldid());
        bob.setRequestKey(server.account("bob@example.com").requestKey());
        bob.setFirstName("Bob");
        bob.setLastName("Ray");
        bob.setEmail("bob@example.com");
        ((ONConnectApplication) app).setUser(bob);
        pref.loadUserPref(app, bob);
        HomeActivity hisHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        hisHome.findViewById(R.id.btPreferences).performClick();
        PreferenceActivity his = Screens.open(Screens.nextStarted(5000));
        Dialog choice = sportDialog(his);
        TextView header = (TextView) find(choice.getWindow().getDecorView(), v -> v.getId() == R.id.tvMesSports);
        assertEquals(his.getString(R.string.LightboxTypeSportsAllSports), header.getText().toString());
    }

    @Test
    public void watchHomeWithoutScaleShowsTheTransferTip() throws Exception {
        // The watch home is opened directly with type 2000 and no scale saved under another type.
        Intent intent = new Intent(app, HomeChoiceDeviceActivity.class).putExtra("PARAM_FIND_DEVICE_TYPE", 2000);
        HomeChoiceDeviceActivity watch = Robolectric.buildActivity(HomeChoiceDeviceActivity.class, intent).setup().get();
        assertFalse(watch.isFinishing());
        assertFalse(pref.isShowFirstOnMove());
        watch.findViewById(R.id.btPreferences).performClick();
        // The preferences button must still lead to PreferenceActivity from this screen.
        assertEquals(PreferenceActivity.class.getName(), Screens.nextStarted(5000).getComponent().getClassName());
    }

    @Test
    public void linkStrava() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        PreferenceActivity linked = linkStrava(home);
        assertTrue(((CheckBox) linked.findViewById(R.id.cbPrefStravaTransfer)).isChecked());
        // Once linked, the login button is disabled and the token check passes.
        assertFalse(linked.findViewById(R.id.bt_strava_login).isEnabled());
        assertNotNull(stravaToken());
        assertNull(verifyToken());
    }

    @Test
    public void unlinkStrava() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        PreferenceActivity linked = linkStrava(home);
        // Clicking the checked transfer box unlinks: the token is removed, the box hidden, login
        // enabled again, and the check fails with the message asserted below.
        linked.findViewById(R.id.cbPrefStravaTransfer).performClick();
        assertNull(stravaToken());
        assertEquals(View.INVISIBLE, linked.findViewById(R.id.cbPrefStravaTransfer).getVisibility());
        assertTrue(linked.findViewById(R.id.bt_strava_login).isEnabled());
        assertEquals("No token stored in the SharedPreferences", verifyToken());
    }

    @Test
    public void revokedTokenIsDropped() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        linkStrava(home);
        // The token is stored with a "Bearer " prefix, so it is cut off before the server is asked
        // to revoke the raw token.
        server.revokeToken(stravaToken().substring("Bearer ".length()));
        home.findViewById(R.id.btTransfertSeance).performClick();
        // Home asks to link Strava again before the transfer.
        String title = home.getString(R.string.LightboxStravaCompatibleTitle);
        // Every shown dialog is polled, because the prompt appears only after the transfer's token
        // check comes back; the title identifies the prompt, and by then the revoked token is
        // gone.
        Screens.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.tv_title) instanceof TextView
                && title.equals(((TextView) d.findViewById(R.id.tv_title)).getText().toString())), 5000);
        assertNull(stravaToken());
    }

    @Test
    public void unreachableStravaKeepsTheLink() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        linkStrava(home);
        // Strava cannot be reached (nothing listens on port 1) while the settings screen resumes.
        System.setProperty("onconnect.server", "http://127.0.0.1:1/");
        home.findViewById(R.id.btPreferences).performClick();
        PreferenceActivity offline = Screens.open(Screens.nextStarted(5000));
        Screens.waitUntil(() -> !((CheckBox) offline.findViewById(R.id.cbPrefStravaTransfer)).isChecked(), 10000);
        assertNotNull(stravaToken());

        System.setProperty("onconnect.server", server.baseUrl());
        home.findViewById(R.id.btPreferences).performClick();
        PreferenceActivity online = Screens.open(Screens.nextStarted(5000));
        assertTrue(((CheckBox) online.findViewById(R.id.cbPrefStravaTransfer)).isChecked());
        assertNull(verifyToken());
    }

    @Test
    public void sessionIsSentToStrava() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        linkStrava(home);
        GActivity session = new GActivity();
        // The header gives the session's name and start time, both read back from the upload
        // below.
        session.setActivityheader(new GActivityHeader("Morning trail", new Date(1700000000000L), 10, 126, 2000, null, null));
        session.addGPoint(new GPoint(0, 48.8566f, 2.3522f, 35));
        session.addGPoint(new GPoint(10, 48.857f, 2.353f, 36));
        GMeasure first = new GMeasure(0);
        first.addValue(new GValue(1, 120));
        GMeasure second = new GMeasure(10);
        second.addValue(new GValue(1, 131));
        session.addMeasure(first);
        session.addMeasure(second);

        // As UploadSceanceActivity.startUpload does for each transferred session.
        session.setOriginalDataStreams((GDataStream) session.getDataStreams().clone());
        String[] result = new String[1];
        ((ONConnectApplication) app).getStravaAPI().send(session, listener(result));
        Screens.waitUntil(() -> result[0] != null, 10000);
        assertEquals("ok", result[0]);

        // The first captured upload carries the form fields and the GPX file that the assertions
        // below check.
        ServiceStandIn.StravaUpload upload = server.stravaUploads().get(0);
        assertEquals("run", upload.fields().get("activity_type"));
        assertEquals("Morning trail", upload.fields().get("name"));
        String gpx = new String(upload.file(), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("<name>Morning trail</name>"));
        // The two track points are expected ten seconds apart, matching the offsets 0 and 10 given
        // to the GPoints and GMeasures.
        assertTrue(gpx, gpx.contains("<trkpt lat=\"48.8566\" lon=\"2.3522\">\n    <ele>35.0</ele>\n    <time>2023-11-14T22:13:20Z</time>"));
        assertTrue(gpx, gpx.contains("<trkpt lat=\"48.857\" lon=\"2.353\">\n    <ele>36.0</ele>\n    <time>2023-11-14T22:13:30Z</time>"));
        // The measures' values 120 and 131 must come out as GPX heart-rate entries.
        assertTrue(gpx, gpx.contains("<gpxtpx:hr>120</gpxtpx:hr>") && gpx.contains("<gpxtpx:hr>131</gpxtpx:hr>"));
    }

    @Test
    public void refusedStravaCodeIsAnError() throws Exception {
        // Home is built first, as in the other tests, before the app's Strava client is fetched.
        Robolectric.buildActivity(HomeActivity.class).setup();
        ExternalAPIStrava strava = (ExternalAPIStrava) ((ONConnectApplication) app).getStravaAPI();
        String[] result = new String[1];
        strava.setOnConnectionListener(listener(result));
        // a code the server never gave, as when the user's authorization was refused or is stale
        strava.setAuthCode("not-a-code");
        // connect presents the code to the server; refused, it must report an error and store no
        // token.
        strava.connect();
        Screens.waitUntil(() -> result[0] != null, 10000);
        assertNotEquals("ok", result[0]);
        assertNull(stravaToken());
    }

    /**
     * From Home's watch preferences, the Strava login button, then the browser's part: the
     * stand-in answers the authorization request the app opened with a redirect, which goes to
     * AppAuth's RedirectUriReceiverActivity. Returns the settings screen AppAuth reopens once
     * Strava's token is stored.
     */
    private PreferenceActivity linkStrava(HomeActivity home) throws Exception {
        home.findViewById(R.id.btPreferences).performClick();
        // The settings screen opened from Home carries the Strava login button.
        PreferenceActivity prefs = Screens.open(Screens.nextStarted(5000));
        prefs.findViewById(R.id.bt_strava_login).performClick();
        // The login click asks to start AppAuth's management activity; setting it up makes it
        // start the browser intent read next.
        ActivityController<AuthorizationManagementActivity> auth = Robolectric.buildActivity(
                AuthorizationManagementActivity.class, Screens.nextStarted(5000)).setup();
        Intent browser = Screens.nextStarted(5000);
        // The authorization URL is fetched directly without following redirects, so the server's
        // 302 and its Location, the app's redirect URI with the code, can be read.
        HttpURLConnection get = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        get.setInstanceFollowRedirects(false);
        assertEquals(302, get.getResponseCode());
        // Receiving that URI makes RedirectUriReceiverActivity start an intent back to the
        // management activity.
        Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(get.getHeaderField("Location")))).setup();
        // That intent is delivered to the waiting management activity, and resuming it lets
        // AppAuth finish and start the settings screen again.
        auth.newIntent(Screens.nextStarted(5000)).resume();
        PreferenceActivity linked = Screens.open(Screens.nextStarted(5000));
        // The token is fetched asynchronously after the screen opens, so the test waits for the
        // checkbox to turn checked.
        Screens.waitUntil(() -> ((CheckBox) linked.findViewById(R.id.cbPrefStravaTransfer)).isChecked(), 10000);
        return linked;
    }

    /** The app's Strava client checks its token; null when the check succeeds, else the error. */
    private String verifyToken() {
        String[] result = new String[1];
        ((ONConnectApplication) app).getStravaAPI().verifyToken(listener(result));
        Screens.waitUntil(() -> result[0] != null, 10000);
        // Success becomes null so callers can assertNull; any other result is the error message.
        return "ok".equals(result[0]) ? null : result[0];
    }

    /**
     * The one-element array lets the callbacks hand a result to a caller that polls it with
     * waitUntil.
     */
    private static ExternalAPI.OnConnectionListener listener(String[] result) {
        return new ExternalAPI.OnConnectionListener() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onError(ConnectionException exception) {
                result[0] = exception.getMessage();
            }
        };
    }

    private String stravaToken() {
        // Null when no Strava token is stored.
        return app.getSharedPreferences("ExternalAPI", Context.MODE_PRIVATE).getString("TokenStrava", null);
    }

    private static GDeviceInfo device(String name) {
        // The same name fills the name fields and the single-item list; the other values are
        // fixed.
        return new GDeviceInfo(name, "1", name, List.of(name), "SN1", "1.0", "10", "00:11:22:33:44:55");
    }

    /** Opens the sport choice of the settings screen, once it lists the sports. */
    private static Dialog sportDialog(PreferenceActivity prefs) {
        // The click opens the sport choice, and getLatestDialog is the dialog it showed.
        prefs.findViewById(R.id.btSportForOnMove200).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list is filled after the dialog shows, so the test waits until sport 381 is in it.
        Screens.waitUntil(() -> find(dialog.getWindow().getDecorView(), v -> isSport(v, 381)) != null, 5000);
        return dialog;
    }

    private static boolean isSport(View v, int id) {
        // Sport buttons carry their SportManager.Sport as the view tag, and the id is taken from
        // it.
        return v instanceof OpenImageButton && v.getTag() instanceof SportManager.Sport
                && ((SportManager.Sport) v.getTag()).id == id;
    }

    /**
     * Searches depth first, testing a view before its children, and returns the first match, the
     * root included, or null when nothing matches.
     */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A browser on the phone, as AppAuth needs one to open the authorization page. */
    private void installBrowser() {
        // A package with a signature, so the package manager has a full entry for the browser.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[] {new Signature("00")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ComponentName activity = new ComponentName("com.example.browser", "com.example.browser.Main");
        // A VIEW filter in the browsable category for http and https, so a lookup for a browser
        // that opens web pages finds this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        // The activity is registered before its filter is attached.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }
}
