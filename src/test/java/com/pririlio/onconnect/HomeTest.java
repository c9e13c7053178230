/*
 * Robolectric tests of Home, the drawer entries, the web screens and sign-out, each against a
 * ServiceStandIn server from Accounts.server() that tearDown stops. Most tests store a signed-in
 * user with the Accounts helpers and open Home. They click a view, take the intent it started from
 * the application shadow, and open that with Screens.open to see what URL its web view loads. The
 * web-screen tests call WebViewClient methods by hand and advance the main looper's clock to check
 * when the load-failure dialog appears and whether the screen finishes. Sign-out counts as done
 * when the screen finishes, the app has no current user and no access token is stored.
 */
package com.pririlio.onconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.application.ActivityManager;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ui.DonutChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import standin.ServiceStandIn;

/** Home, the drawer, the web screens and sign-out, for a signed-in user of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Used both to create the account and to look it up through server.account.
     */
    private static final String EMAIL = "ada@example.org";

    private ServiceStandIn server;

    @Before
    public void setUp() {
        server = Accounts.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeShowsTheLastWeighIn() throws Exception {
        Accounts.storedUser(server, EMAIL);
        GUser user = Accounts.linkDataUser(server, EMAIL);
        Accounts.knownScale(user);
        Accounts.postMeasure(user, "181", "73100", "2024-03-01");
        // Two weights on different days; Home must show the later one, 72500 shown as "72.5".
        Accounts.postMeasure(user, "181", "72500", "2024-03-02");
        Accounts.postMeasure(user, "185", "4", "2024-03-02");
        Accounts.postMeasure(user, "184", "38", "2024-03-02");
        // The three body values posted here share the later weight's day, so they go with it on
        // Home.
        Accounts.postMeasure(user, "182", "21", "2024-03-02");

        HomeActivity home = Accounts.home();
        // Data arrives asynchronously, so the test waits for the loading bar to go before reading
        // the views.
        Screens.waitUntil(() -> home.findViewById(R.id.loadingProgressBar).getVisibility() == View.GONE, 8000);

        assertEquals(View.GONE, home.findViewById(R.id.tvNoWeight).getVisibility());
        assertEquals("72.5", text(home, R.id.tvWeight));
        assertTrue(text(home, R.id.tvTitleDate), text(home, R.id.tvTitleDate).startsWith("Sat 2 Mar 2024"));
        // 2.9 kg is 4 % of 72.5 kg, while muscle and fat show their posted values as percentages.
        assertEquals("2.9 kg", text(home, R.id.tvItemBone));
        assertEquals("38 %", text(home, R.id.tvItemMuscle));
        assertEquals("21 %", text(home, R.id.tvItemFat));
        DonutChart donut = home.findViewById(R.id.donutChart);
        assertEquals(View.VISIBLE, home.findViewById(R.id.llDonutChart).getVisibility());
        // Read by field name through reflection, so renaming these chart fields breaks the test.
        assertEquals(4, (int) ReflectionHelpers.getField(donut, "mBone"));
        assertEquals(38, (int) ReflectionHelpers.getField(donut, "mMuscle"));
        assertEquals(21, (int) ReflectionHelpers.getField(donut, "mFat"));
    }

    @Test
    public void homeWithoutMeasuresSaysSo() throws Exception {
        Accounts.storedUser(server, EMAIL);
        Accounts.knownScale(Accounts.linkDataUser(server, EMAIL));
        HomeActivity home = Accounts.home();
        Screens.waitUntil(() -> home.findViewById(R.id.loadingProgressBar).getVisibility() == View.GONE, 8000);
        // With no measures the no-weight text shows and the donut area is hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoWeight).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.llDonutChart).getVisibility());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        HomeActivity home = Accounts.signUp();
        // The token is read after sign-up because the expected web URLs carry it.
        String token = PreferenceManager.getInstance().getPririlioAccessToken();
        home.findViewById(R.id.bt_home).performClick();
        // The home entry on Home itself starts no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(UpdateTrainingActivity.class.getName(), clickDrawer(home, R.id.bt_activity).getComponent().getClassName());
        assertEquals(SelectProductActivity.class.getName(), clickDrawer(home, R.id.bt_preferency).getComponent().getClassName());

        String ldid = server.account(EMAIL).ldid();
        String base = server.baseUrl();
        // Parallel arrays: entry i must start its screen with extras[i] and load urls[i]; e.g.
        // bt_fitness gives wv_extra 4 and the mybody page, while the account entry loads the
        // profile page with no ldid or token.
        int[] entries = {R.id.bt_stats, R.id.bt_community, R.id.bt_fitness, R.id.bt_account};
        int[] extras = {1, 2, 4, 3};
        String[] urls = {base + "web/stats?ldid=" + ldid + "&access_token=" + token,
                base + "web/community?ldid=" + ldid + "&access_token=" + token,
                base + "web/mybody?ldid=" + ldid + "&access_token=" + token, base + "account/profile"};
        for (int i = 0; i < entries.length; i++) {
            Intent intent = clickDrawer(home, entries[i]);
            assertEquals(extras[i], intent.getIntExtra("wv_extra", 0));
            assertEquals(urls[i], loadedUrl(Screens.open(intent)));
        }
        assertFalse(home.isFinishing());
        // the account page has the session the sign-in site started
        assertTrue(Accounts.fetch(urls[3]).contains("Ada Lovelace"));

        home.findViewById(R.id.btMoreDetails).performClick();
        // The more-details button opens the back web screen on the same page as the fitness entry.
        assertEquals(urls[2], loadedUrl(Accounts.next(WvBackActivity.class)));

        Activity stats = Screens.open(clickDrawer(home, R.id.bt_stats));
        // From a drawer screen the home entry starts Home and finishes the current screen.
        assertEquals(HomeActivity.class.getName(), clickDrawer(stats, R.id.bt_home).getComponent().getClassName());
        assertTrue(stats.isFinishing());
    }

    @Test
    public void webScreenLoadsEachPageOnceAndSaysWhenItFails() throws Exception {
        Accounts.storedUser(server, EMAIL);
        HomeActivity home = Accounts.home();
        Activity stats = Screens.open(clickDrawer(home, R.id.bt_stats));
        String page = loadedUrl(stats);
        WebView webView = stats.findViewById(R.id.wv_container);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String link = server.baseUrl() + "web/community";
        // True means the client handles the link itself, loading it into the web view instead of
        // leaving it to the WebView.
        assertTrue("the screen loads a tapped link itself", client.shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        // An error on a subresource (not main frame) must not replace or reload the page.
        client.onReceivedError(webView, request(server.baseUrl() + "web/logo.png", false), error());
        assertEquals("a missing image keeps the page", link, shadowOf(webView).getLastLoadedUrl());

        int dialogs = ShadowDialog.getShownDialogs().size();
        startSecondPageJustBeforeTheFirstOnesCheck(client, webView, page, link);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(stats.isFinishing());
        // A main-frame error shows the failure dialog, and its OK button finishes the screen.
        client.onReceivedError(webView, request(link, true), error());
        assertEquals(stats.getString(R.string.LightboxErrorWebViewTitle), Accounts.dialogText());
        Accounts.clickDialog(R.id.btn_ok);
        assertTrue(stats.isFinishing());
    }

    @Test
    public void backWebScreenLoadsEachPageOnceAndSaysWhenItFails() throws Exception {
        Accounts.storedUser(server, EMAIL);
        HomeActivity home = Accounts.home();
        try {
            // Two passes: first without WSSE, then with WSSE credentials set and the API config
            // rebuilt, so only the second pass should add the X-WSSE header.
            for (boolean wsse : new boolean[] {false, true}) {
                if (wsse) {
                    System.setProperty("onconnect.wsse.username", "app");
                    System.setProperty("onconnect.wsse.secret", "secret");
                    OnConnectAPI.initConfig(0);
                }
                home.findViewById(R.id.btMoreDetails).performClick();
                WvBackActivity details = Accounts.next(WvBackActivity.class);
                String page = loadedUrl(details);
                WebView webView = details.findViewById(R.id.wv_container);
                WebViewClient client = shadowOf(webView).getWebViewClient();
                String link = server.baseUrl() + "web/stats";
                int dialogs = ShadowDialog.getShownDialogs().size();
                startSecondPageJustBeforeTheFirstOnesCheck(client, webView, page, link);
                assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
                assertFalse(details.isFinishing());
                client.onPageFinished(webView, link);
                // The second page finishes and the clock moves on so any pending check has run
                // before the next link is tapped.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

                String next = server.baseUrl() + "web/community";
                assertTrue("the screen loads a tapped link itself", client.shouldOverrideUrlLoading(webView, next));
                assertEquals(next, shadowOf(webView).getLastLoadedUrl());
                Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
                // Missing headers count as no X-WSSE header.
                assertEquals(wsse, headers != null && headers.containsKey("X-WSSE"));
                // The older four-argument error callback must show the same dialog as the
                // request-based one.
                client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", next);
                assertEquals(details.getString(R.string.LightboxErrorWebViewTitle), Accounts.dialogText());
                Accounts.clickDialog(R.id.btn_ok);
                assertTrue(details.isFinishing());
            }
        } finally {
            // Properties are cleared and the config rebuilt even on failure, so later tests run
            // without WSSE.
            System.clearProperty("onconnect.wsse.username");
            System.clearProperty("onconnect.wsse.secret");
            OnConnectAPI.initConfig(0);
        }
    }

    @Test
    public void expiredRequestKeyIsRenewedThroughApiMe() throws Exception {
        Accounts.storedUser(server, EMAIL);
        HomeActivity home = Accounts.home();
        String oldKey = server.account(EMAIL).requestKey();
        // Revoking the app's key on the server makes its next request from the training screen
        // fail, so the app must obtain a new key.
        server.revokeToken(oldKey);
        Screens.open(clickDrawer(home, R.id.bt_activity));
        Accounts.next(TrainingActivity.class);
        assertNotNull(ActivityManager.getInstance().getListActivity());
        String newKey = ((ONConnectApplication) home.getApplication()).getCurrentUser().getRequestKey();
        // The app's new key equals the one the server now holds and differs from the revoked one.
        assertEquals(server.account(EMAIL).requestKey(), newKey);
        assertFalse(oldKey.equals(newKey));
    }

    @Test
    public void signOutFromHome() throws Exception {
        Accounts.storedUser(server, EMAIL);
        HomeActivity home = Accounts.home();
        home.findViewById(R.id.bt_disconnect).performClick();
        // Signing out from Home starts the sign-in screen.
        Accounts.next(AuthentActivity.class);
        assertSignedOut(home);
    }

    @Test
    public void signOutFromAnotherDrawerScreen() throws Exception {
        Accounts.storedUser(server, EMAIL);
        HomeActivity home = Accounts.home();
        Activity stats = Screens.open(clickDrawer(home, R.id.bt_stats));
        stats.findViewById(R.id.bt_disconnect).performClick();
        // From another drawer screen, sign-out starts Home first and then the sign-in screen, in
        // that order.
        Accounts.next(HomeActivity.class);
        Accounts.next(AuthentActivity.class);
        assertSignedOut(stats);
    }

    @Test
    public void backOnHomeAsksBeforeQuitting() throws Exception {
        Accounts.storedUser(server, EMAIL);
        HomeActivity home = Accounts.home();
        home.onBackPressed();
        // Back on Home asks for confirmation; OK finishes Home.
        assertEquals("Do you want to quit the app?", Accounts.dialogText());
        Accounts.clickDialog(R.id.btn_ok);
        assertTrue(home.isFinishing());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks a drawer entry and returns the screen it started. */
    private static Intent clickDrawer(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Takes the next started intent off the shadow's queue, so successive calls see successive
        // screens; null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The URL a web screen loads once the stand-in has confirmed the token. */
    private static String loadedUrl(Activity screen) {
        WebView webView = screen.findViewById(R.id.wv_container);
        // The web screen loads only after the server confirms the token, so the URL appears later
        // and must be waited for.
        Screens.waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 8000);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Plays the WebView: a page loads quickly, and 25 s after it started another one starts and is
     * still loading when the first one's 30 s would have run out.
     */
    private static void startSecondPageJustBeforeTheFirstOnesCheck(WebViewClient client, WebView webView, String first, String second) {
        // First page starts and finishes at 0 s, the second starts at 25 s, and the clock stops at
        // 31 s, so the first page's 30 s check falls while the second is still loading.
        client.onPageStarted(webView, first, null);
        client.onPageFinished(webView, first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        client.onPageStarted(webView, second, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; every request is a plain GET with no
        // redirect, no gesture and no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    private static WebResourceError error() {
        // Every error reports a failed host lookup.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    private static void assertSignedOut(Activity screen) {
        // A signed-out screen is finishing, the application has no current user and no access
        // token is stored.
        assertTrue(screen.isFinishing());
        assertNull(((ONConnectApplication) screen.getApplication()).getCurrentUser());
        assertNull(PreferenceManager.getInstance().getPririlioAccessToken());
    }
}
