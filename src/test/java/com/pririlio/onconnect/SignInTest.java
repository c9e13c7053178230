/*
 * Drives the app's start-up and sign-in screens under Robolectric, against a ServiceStandIn server
 * that setUp obtains for each test and tearDown stops. Tests reach screens through Accounts
 * helpers (start, next, storedUser, offline, dialog access) and through Screens helpers that poll
 * for the next started intent. They then check the screen reached, the stored access token, the
 * current user and the dialog texts. Bluetooth and network state are set before the splash screen
 * is built.
 */
package com.pririlio.onconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.pref.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;

import standin.ServiceStandIn;

/** Start-up and sign-in against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Compared verbatim with Accounts.dialogText(), so these must match the app's dialog strings
     * character for character.
     */
    private static final String QUIT = "Do you want to quit the app?";
    private static final String NO_INTERNET = "Check your network connection and try again.";

    private ServiceStandIn server;

    @Before
    public void setUp() {
        // Each test gets its own running server, and tearDown stops it, so accounts and revoked
        // tokens never carry over between tests.
        server = Accounts.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newUserRegistersAndReachesHome() throws Exception {
        AuthentActivity authent = (AuthentActivity) Accounts.start();

        authent.findViewById(R.id.btn_connect).performClick();
        AuthentWebViewActivity login = Accounts.next(AuthentWebViewActivity.class);
        WebView loginView = login.findViewById(R.id.wv_connect_pririlio);
        // The sign-in button loads the server's base URL plus "account/login"; pressing back
        // returns to the same AuthentActivity, so the register button can be clicked on it next.
        assertEquals(server.baseUrl() + "account/login", shadowOf(loginView).getLastLoadedUrl());
        login.onBackPressed();

        authent.findViewById(R.id.btn_register).performClick();
        AuthentWebViewActivity register = Accounts.next(AuthentWebViewActivity.class);
        // submitSignIn returns the URL the flow ended on; its last path segment is the token the
        // app must store, for example ".../done/abc" gives "abc".
        String done = Accounts.submitSignIn(register, Accounts.NEW_USER);
        HomeActivity home = Accounts.next(HomeActivity.class);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals(done.substring(done.lastIndexOf('/') + 1), PreferenceManager.getInstance().getPririlioAccessToken());
        GUser user = ((ONConnectApplication) home.getApplication()).getCurrentUser();
        assertEquals(server.account("ada@example.org").requestKey(), user.getRequestKey());
        // the profile was read: its birthdate is the user's
        assertEquals("1990-12-10", new SimpleDateFormat("yyyy-MM-dd").format(user.getBirthday()));
        // The home greeting shows the first name followed by " !".
        assertEquals("Ada !", ((TextView) home.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void returningUserGoesStraightHome() throws Exception {
        // storedUser saves a signed-in user for this email, so start-up skips AuthentActivity and
        // lands on Home.
        Accounts.storedUser(server, "ada@example.org");
        HomeActivity home = Accounts.home();
        assertEquals("ada@example.org", ((ONConnectApplication) home.getApplication()).getCurrentUser().getEmail());
    }

    @Test
    public void revokedTokenLeadsToSignIn() throws Exception {
        // storedUser returns the saved token, so revoking exactly that token makes start-up fall
        // back to AuthentActivity.
        server.revokeToken(Accounts.storedUser(server, "ada@example.org"));
        assertEquals(AuthentActivity.class, Accounts.start().getClass());
    }

    @Test
    public void offlineStartShowsNoInternetAndCloses() throws Exception {
        Accounts.storedUser(server, "ada@example.org");
        Accounts.offline();
        // With a stored user but no network, no screen may start within 3 s; the no-internet
        // dialog must then show within 5 s, and its OK finishes the splash.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNull(Screens.nextStarted(3000));
        Screens.waitUntil(() -> NO_INTERNET.equals(Accounts.dialogText()), 5000);
        Accounts.clickDialog(R.id.btn_ok);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInOfflineShowsNoInternet() throws Exception {
        AuthentActivity authent = (AuthentActivity) Accounts.start();
        // Going offline only after AuthentActivity is up checks the test made at click time: the
        // dialog shows and no activity is started.
        Accounts.offline();
        authent.findViewById(R.id.btn_connect).performClick();
        assertEquals(NO_INTERNET, Accounts.dialogText());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backOnSignInAsksBeforeQuitting() throws Exception {
        AuthentActivity authent = (AuthentActivity) Accounts.start();
        // Cancel on the quit dialog keeps the screen; a second back press shows the dialog again,
        // and OK finishes the activity.
        authent.onBackPressed();
        assertEquals(QUIT, Accounts.dialogText());
        Accounts.clickDialog(R.id.btn_cancel);
        assertFalse(authent.isFinishing());
        authent.onBackPressed();
        Accounts.clickDialog(R.id.btn_ok);
        assertTrue(authent.isFinishing());
    }

    @Test
    public void turningBluetoothOnAtStartOpensTheNextScreenOnce() throws Exception {
        // With Bluetooth off, the splash asks the system to enable it within 8 s; after RESULT_OK,
        // AuthentActivity opens and nothing else may start in the next 3.5 s, which catches a
        // second start of the same screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent ask = Screens.nextStarted(8000);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        Screens.bluetoothOn();
        shadowOf(splash).receiveResult(ask, Activity.RESULT_OK, null);
        Accounts.next(AuthentActivity.class);
        assertNull(Screens.nextStarted(3500));
    }

    @Test
    public void decliningBluetoothAtStartAsksOnceAndGoesOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The controller is kept so the splash can be paused while the result arrives, as when the
        // system prompt covers it; a cancel must still lead on to AuthentActivity.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent ask = Screens.nextStarted(8000);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        splash.pause();
        shadowOf(splash.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        splash.resume();
        Accounts.next(AuthentActivity.class);
    }

    @Test
    public void launchLinkKeepsTheSignedInUsersToken() throws Exception {
        String token = Accounts.storedUser(server, "ada@example.org");
        // A launch link ending in another token must not replace the token of the user who is
        // already signed in.
        Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("onconnect://open/account/done/other"))).setup();
        Accounts.next(HomeActivity.class);
        assertEquals(token, PreferenceManager.getInstance().getPririlioAccessToken());
    }
}
