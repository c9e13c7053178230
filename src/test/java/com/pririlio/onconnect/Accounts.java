package com.pririlio.onconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.linkdata.measures.PostUserMeasuresAsyncTask;
import com.pririlio.onconnect.pref.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ServiceStandIn;

/** Test helpers for the sign-in, start-up and home jobs, against the service stand-in. */
final class Accounts {

    private Accounts() {
    }

    /** Starts the stand-in and points the app's Config at it. */
    static ServiceStandIn server() {
        ServiceStandIn server = ServiceStandIn.start(0);
        // Set before initConfig, so the app's Config picks up this server's URL.
        System.setProperty("onconnect.server", server.baseUrl());
        OnConnectAPI.initConfig(0);
        Screens.bluetoothOn();
        return server;
    }

    /** The phone has no network. */
    static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        // No active network info means the phone reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A user the stand-in knows, signed in on this phone before (token stored); returns the token. */
    static String storedUser(ServiceStandIn server, String email) {
        // Same name, gender and birth date as NEW_USER; only the email and password come from
        // here.
        String token = server.register("Ada", "Lovelace", email, "secret", 2, "1990-12-10");
        // Preferences are loaded first, so the token is written to the loaded store.
        PreferenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        PreferenceManager.getInstance().setPririlioAccessToken(token);
        return token;
    }

    /** Starts the app and opens the screen it goes to (the start screen itself when none comes). */
    static Activity start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Waits up to 8000 ms for the next started screen; null when none comes.
        Intent next = Screens.nextStarted(8000);
        return next == null ? splash : Screens.open(next);
    }

    /** Starts the app for the stored user, which must reach Home. */
    static HomeActivity home() throws Exception {
        // The splash screen is not returned; next() checks that Home follows it.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return next(HomeActivity.class);
    }

    /** The user as LinkData knows them (ldid and request key). */
    static GUser linkDataUser(ServiceStandIn server, String email) {
        GUser user = new GUser();
        user.setLdid(server.account(email).ldid());
        user.setRequestKey(server.account(email).requestKey());
        return user;
    }

    /** The phone has paired a scale for this user before. */
    static void knownScale(GUser user) {
        GDeviceInfo scale = new GDeviceInfo();
        scale.setDeviceName("Scale 700");
        scale.setDeviceBroadcast(List.of("Scale 700"));
        // The user's preferences are loaded first, so the device is saved for this user.
        PreferenceManager.getInstance().loadUserPref(RuntimeEnvironment.getApplication(), user);
        // 2001 is the scale type, as in ZendeskUtils.setDevices.
        PreferenceManager.getInstance().saveLastDevice(2001, scale);
    }

    /** Posts one measure (yyyy-MM-dd) to the stand-in through LinkData's own call. */
    static void postMeasure(GUser user, String unitId, String value, String date) throws Exception {
        // An array, so the anonymous listener can set a flag the method then reads.
        boolean[] done = new boolean[1];
        LinkData.postUserMeasure(user, unitId, value, date, new PostUserMeasuresAsyncTask.IPostUserMeasuresListener() {
            @Override
            public void onRequestSuccess() {
                done[0] = true;
            }

            @Override
            public void onRequestError(int id, String msg) {
                throw new AssertionError(msg);
            }
        });
        // Fails after 5000 ms if the success callback never ran.
        Screens.waitUntil(() -> done[0], 5000);
    }

    /** The next screen the app starts, which must be of this class. */
    static <T extends Activity> T next(Class<T> expected) throws Exception {
        Intent next = Screens.nextStarted(8000);
        // Class names are compared, so a failure names the screen that came instead. No screen
        // within 8 s compares as null.
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return Screens.open(next);
    }

    /** The register form as a new user fills it in. */
    static final String NEW_USER = "firstname=Ada&lastname=Lovelace&email=ada%40example.org&password=pw&gender=2"
            + "&birthdate=1990-12-10";

    /** A new user starts the app, registers through its sign-in screens and reaches Home. */
    static HomeActivity signUp() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(AuthentActivity.class).findViewById(R.id.btn_register).performClick();
        submitSignIn(next(AuthentWebViewActivity.class), NEW_USER);
        return next(HomeActivity.class);
    }

    /**
     * Plays the browser on the sign-in screen's WebView: fetches the page it loaded (keeping its
     * cookies), submits its form with these fields and hands the URL the site redirects to to the
     * screen's client; returns that URL.
     */
    static String submitSignIn(AuthentWebViewActivity screen, String form) throws Exception {
        WebView webView = screen.findViewById(R.id.wv_connect_pririlio);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        String html = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The session cookie is stored where the WebView would keep it, so the post and fetch()
        // send it.
        CookieManager.getInstance().setCookie(page, get.getHeaderField("Set-Cookie"));
        // Tells the screen's client the page finished, as the WebView would after loading.
        client.onPageFinished(webView, page);

        // Expects method before action in the form tag. If no form matches, group(1) throws
        // IllegalStateException.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        action.find();
        // The action is resolved against the page URL, so relative actions work.
        HttpURLConnection post = (HttpURLConnection) URI.create(page).resolve(action.group(1)).toURL().openConnection();
        // The redirect is not followed, so its Location can go to the WebView client as the
        // WebView would see it.
        post.setInstanceFollowRedirects(false);
        post.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(page));
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The site answers a good form with a 302 redirect.
        assertEquals(302, post.getResponseCode());
        String done = post.getHeaderField("Location");
        client.shouldOverrideUrlLoading(webView, done);
        return done;
    }

    /** The page at this URL as the WebView would get it, with its cookies. */
    static String fetch(String url) throws Exception {
        URLConnection get = new URL(url).openConnection();
        get.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        return new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The text of the dialog shown last. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the last one is closed.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString() : null;
    }

    /** Clicks a view of the dialog shown last. */
    static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // The condition is never true, so this just runs the main looper for 200 ms to let the
        // click take effect.
        Screens.runUntil(() -> false, 200);
    }
}
