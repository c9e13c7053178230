/*
 * Shows the login or account-creation web page in a WebView, turns the login redirect into a
 * stored access token and a loaded user, and returns the outcome to the calling activity. onCreate
 * reads the intent extras, gets the API config (initialising it if needed) and picks the start
 * URL. getAccessToken builds the WebViewClient once, configures the WebView and loads that URL,
 * adding an X-WSSE header when the config asks for it. shouldOverrideUrlLoading catches the
 * redirect, stores the token, fetches the user and then the measures, and finishes with RESULT_OK.
 * A failed user lookup reloads the access-token page through the same getAccessToken, reusing
 * mUrl, mApiConf and the existing client.
 */
package com.pririlio.onconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.linkdata.AuthentificationAsyncTask;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.WebServiceUtils;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ui.OpenButton;

import java.util.HashMap;
import java.util.Map;

public class AuthentWebViewActivity extends LaunchActivity {

    private WebView mWebViewConnect;
    private RelativeLayout ll_waiting;
    /**
     * Activity context kept for the anonymous callbacks, where this would refer to the listener
     * instead.
     */
    private final Context mThis = this;
    private String mUrl;
    private OnConnectAPI.Config mApiConf;
    private WebViewClient mWebViewClient;
    public final static String EXTRA_ACCESS_TOKEN = "extra_access_token";
    public final static String EXTRA_CONNECT = "extra_connect";
    /**
     * Screen id read from PREVIOUS_SCREEN_PARAM and handed back unchanged in the RESULT_OK data;
     * -1 when the caller sent none.
     */
    private int mParentPrevScreen = -1;
    /**
     * True for login and false for account creation; it picks the start URL and the analytics
     * screen label.
     */
    boolean isConnect;
    AnalyticsApplication application;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authent_web_view);
        progressBar = findViewById(R.id.loadingProgressBar);
        progressBar.setVisibility(View.INVISIBLE);
        application = (AnalyticsApplication) getApplication();
        application.getDefaultTracker();

        mWebViewConnect= (WebView) findViewById(R.id.wv_connect_pririlio);
        isConnect = getIntent().getBooleanExtra(EXTRA_CONNECT, false);
        mParentPrevScreen = getIntent().getIntExtra("PREVIOUS_SCREEN_PARAM", -1);
        ll_waiting = (RelativeLayout)findViewById(R.id.ll_waiting);
        // getConfig throws IllegalArgumentException until initConfig has run, so the catch creates
        // the config with the application's mode and reads it again.
        try {
            mApiConf = OnConnectAPI.getConfig();
        } catch (IllegalArgumentException e) {
            // L'API n'est pas initialisée
            OnConnectAPI.initConfig(ONConnectApplication.mode);
            mApiConf = OnConnectAPI.getConfig();
        }
        // For example, EXTRA_CONNECT=true starts at the access-token URL, while a missing or false
        // extra starts at the create-account URL.
        mUrl = isConnect?mApiConf.getAccessTokenURL():mApiConf.getCreateAccountURL();

        OpenButton btnRetour = (OpenButton) findViewById(R.id.actionBarRetour);
        if (btnRetour != null) {
            btnRetour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action-bar back button and the system back key both end with
                    // RESULT_CANCELED and no extras.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }

        getAccessToken();
    }

    /**
     * Loads mUrl in the WebView. The client and settings are set up only on the first call,
     * because a later call after a failed user lookup finds mWebViewClient already set. The chrome
     * client and the headers are rebuilt on every call.
     */
    private void getAccessToken() {
        if(mWebViewClient==null) {
            mWebViewClient = new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The spinner stays hidden while the access-token page itself loads and shows
                    // for any other page; the analytics load start is reported for every page.
                    if (!url.equals(OnConnectAPI.getConfig().getAccessTokenURL())) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    application.onLoadStart();
                }

                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // Cookies for the finished URL are checked for PLAY_SESSION; when found,
                    // preferences are loaded first and then the whole cookie string is stored.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    if (cookies != null) {
                        Log.i("Cookies received for the loaded page");
                        if (cookies.contains("PLAY_SESSION")) {
                            PreferenceManager.getInstance().load(AuthentWebViewActivity.this);
                            PreferenceManager.getInstance().setPlaySessionCookie(cookies);
                        }
                    }
                }

                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Log.e("onRequestError --> errorCode = " + errorCode + " --- description = " + description);
                    // A load error hides the spinner, logs the code and description, and closes
                    // the screen without setting a result.
                    finish();
                }

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A URL matching pattern_my_pririlio is the login redirect; it is consumed
                    // here and never loaded in the WebView.
                    if (url.contains(getString(R.string.pattern_my_pririlio))) {
                        // All WebView cookies are removed as soon as the redirect is seen, before
                        // the token is read.
                        CookieSyncManager.createInstance(mThis);
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        // The access token is the last path segment of the redirect URL
                        String accessToken = url.substring(url.lastIndexOf("/") + 1);
                        PreferenceManager.getInstance().setPririlioAccessToken(accessToken);
                        // The lookup reports back through callbacks. On success the user is saved,
                        // then the measures are fetched, and RESULT_OK with the previous-screen id
                        // is set only after that fetch succeeds.
                        WebServiceUtils.getUserInformation(mThis, accessToken, new AuthentificationAsyncTask.IAuthentListener() {
                            @Override
                            public void onRequestSuccess(GUser user) {
                                saveUserInformation(user);
                                getUserMeasures(new IGetUserInformationListener() {
                                    @Override
                                    public void onSuccess() {
                                        Intent data = new Intent();
                                        data.putExtra("PREVIOUS_SCREEN_PARAM", mParentPrevScreen);
                                        setResult(Activity.RESULT_OK, data);
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onRequestError(String errorMessage) {
                                // After a failure the start URL is forced to the access-token
                                // page, even in account-creation mode, and getAccessToken reloads
                                // it with the client it already has.
                                mUrl = mApiConf.getAccessTokenURL();
                                Toast.makeText(mThis, "Authentification failed. Please retry later...", Toast.LENGTH_LONG).show();
                                getAccessToken();
                            }
                        });
                    } else {
                        if(!url.contains("docs.google.com/gview") && url.endsWith(".pdf")) url = "http://docs.google.com/gview?embedded=true&url=" + url;
                        view.loadUrl(url);
                    }
                    // Returning true for every URL stops the WebView from loading anything on its
                    // own; non-redirect pages load only through the explicit loadUrl above.
                    return true;
                }
            };


            mWebViewConnect.getSettings().setJavaScriptEnabled(true);
            // Form data and passwords are not saved, and DOM storage is turned on.
            mWebViewConnect.getSettings().setSaveFormData(false);
            mWebViewConnect.getSettings().setSavePassword(false);
            mWebViewConnect.getSettings().setDomStorageEnabled(true);

            String agent = mWebViewConnect.getSettings().getUserAgentString();
            // Removes every occurrence of wv from the user agent, the marker Android adds to
            // WebView agents.
            mWebViewConnect.getSettings().setUserAgentString(agent.replace("wv",""));

            // Caching is off, so each page load goes to the network.
            mWebViewConnect.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebViewConnect.setWebViewClient(mWebViewClient);
        }
        mWebViewConnect.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // At 100 percent the analytics load end is reported as Login or Create account and
                // the waiting overlay is hidden. The WebView itself is made visible on every
                // progress update.
                if(progress == 100){
                    String screenLabel = isConnect ? "Login" : "Create account";
                    application.onLoadEnd(screenLabel);
                    ll_waiting.setVisibility(View.GONE);
                }

                mWebViewConnect.setVisibility(View.VISIBLE);
            }
        });
        Map<String, String> headers = null;
        // The X-WSSE header, built from the config's username and secret, goes only with this
        // load; links followed later through shouldOverrideUrlLoading load without it.
        if(mApiConf.enabledWXSSE()) {
            headers = new HashMap<String, String>();
            String wsse = generateWsseHeader(mApiConf.getUsername(),mApiConf.getSecret());
            headers.put("X-WSSE", wsse);
        }
        if(headers != null) {
            mWebViewConnect.loadUrl(mUrl, headers);
        }else{
            mWebViewConnect.loadUrl(mUrl);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
