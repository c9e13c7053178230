/*
 * Shows one page of the service in a WebView, chosen by the int extra WV_EXTRA. onCreate reads the
 * API config and builds the page URL once through refreshUrl. Each onResume then checks the
 * network: it either shows an internet error dialog, or checks the stored access token with an
 * authentication task before loading that URL. Stats, community and body pages carry the token as
 * a URL parameter, and the account page uses a session cookie instead. When the config enables
 * WSSE, the load also sends an X-WSSE header, and a failed token check opens the authentication
 * screen.
 */
package com.pririlio.onconnect;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.linkdata.AuthentificationAsyncTask;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.NetworkUtils;
import com.pririlio.onconnect.utils.WebViewHolder;

import java.util.HashMap;
import java.util.Map;

public class WvActivity extends NavigationActivity
{

    private static final String TAG = WvActivity.class.getSimpleName();

    /**
     * Set to true just before a connected resume dismisses the error dialog, so the dismiss
     * listener keeps the activity open. The dialog's own button sets it back to false, so
     * dismissing from there closes the screen.
     */
    protected boolean dismissFromResume;

    /**
     * Key of the int extra that selects the page; the WV_ constants below are its handled values.
     * Any other value, including the default 0, leaves mUrl unset in refreshUrl.
     */
    public static final String WV_EXTRA = "wv_extra";
    public static final int WV_STATS = 1;
    public static final int WV_COMMUNAUTE = 2;
    public static final int WV_ACCOUNT = 3;
    public static final int WV_MY_BODY = 4;
    public static final int WV_RATE_S_700 = 5;

    /**
     * Identifiers returned by getId for the four pages it maps.
     */
    public static final String KEY_ID_STATS = "STATS";
    public static final String KEY_ID_COMMUNAUTE = "COMMUNAUTE";
    public static final String KEY_ID_ACCOUNT = "ACCOUNT";
    public static final String KEY_ID_MY_BODY = "MYBODY";

    AnalyticsApplication gacApplication;

    private PririlioAlertDialog connectErrorDialog;

    /* Attributes */
    private WebView mWebView;
    private String mUrl;
    private OnConnectAPI.Config mApiConf;
    private int mode;
    private RelativeLayout ll_waiting;

    /**
     * Screen name reported to analytics when a load ends; refreshUrl sets it together with mUrl.
     */
    private String screenName = null;

    @Override
    protected String getId()
    {
        // Reads the same extra as onCreate. WV_RATE_S_700, 0 and any unknown value match no case
        // and fall through to the empty string.
        switch (getIntent().getIntExtra(WvActivity.WV_EXTRA, 0))
        {
            case WV_STATS:
                return WvActivity.KEY_ID_STATS;
            case WV_COMMUNAUTE:
                return WvActivity.KEY_ID_COMMUNAUTE;
            case WV_ACCOUNT:
                return WvActivity.KEY_ID_ACCOUNT;
            case WV_MY_BODY:
                return WvActivity.KEY_ID_MY_BODY;

        }
        return "";
    }

    /* #################################################################################################################
     * #
     * #     UI MANAGEMENT
     * #
     * ################################################################################################################# */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.activity_wv);

        /* Set Analytics tracker */
        gacApplication = ((AnalyticsApplication) getApplication());
        gacApplication.getDefaultTracker();


        /* UI interface */
        mWebView = (WebView) findViewById(R.id.wv_container);

        /* Get PririlioAPI config */
        try
        {
            // If reading the config throws IllegalArgumentException, the config is initialised
            // from the application's mode and read again, so mApiConf is set before refreshUrl
            // uses it.
            mApiConf = OnConnectAPI.getConfig();
        }
        catch (IllegalArgumentException ie)
        {
            OnConnectAPI.initConfig(ONConnectApplication.mode);
            mApiConf = OnConnectAPI.getConfig();
        }

        ll_waiting = (RelativeLayout) findViewById(R.id.ll_waiting);

        /* Get intent information */
        mode = getIntent().getIntExtra(WvActivity.WV_EXTRA, 0);
        // The URL is built only here, so the user id and token it embeds are those current at
        // creation; every later resume reloads this same URL.
        refreshUrl();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        /* Check internet connexion */
        if (!NetworkUtils.isConnected(this))
        {
            // A resume while the dialog still shows keeps that one.
            if (connectErrorDialog != null && connectErrorDialog.isShowing())
            {
                return;
            }
            // A new dialog is created only when none is showing; its listener finishes the
            // activity unless the dismissal came from a resume that found the network back.
            connectErrorDialog = new PririlioAlertDialog(this);
            connectErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (!dismissFromResume)
                    {
                        finish();
                    }
                }
            });

            // Pressing the dialog's button clears the flag first, so the dismiss that follows
            // closes this screen.
            connectErrorDialog.showInternetError(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismissFromResume = false;
                    connectErrorDialog.dismiss();
                }
            });
        }
        else
        {
            // The network is back: any dialog still showing is dismissed with the flag set, so the
            // listener does not finish the activity, and then the page is loaded.
            if (connectErrorDialog != null && connectErrorDialog.isShowing())
            {
                dismissFromResume = true;
                connectErrorDialog.dismiss();
            }
            // Runs on every connected resume, so the token is checked and the page reloaded each
            // time the screen comes back to the foreground.
            launchWebView();
        }
    }

    private void refreshUrl()
    {
        switch (mode)
        {
            // Stats, community and body pages build their URL from the current user's id and
            // append the stored access token as a parameter.
            case WV_STATS:
                mUrl = mApiConf.getPririlioStatsURL(((ONConnectApplication) getApplication()).getCurrentUser().getLdid());
                mUrl += "&access_token=" + PreferenceManager.getInstance().getPririlioAccessToken();
                this.screenName = "Statistic";
                break;

            case WV_COMMUNAUTE:
                mUrl = mApiConf.getPririlioCommunityURL(((ONConnectApplication) getApplication()).getCurrentUser().getLdid());
                mUrl += "&access_token=" + PreferenceManager.getInstance().getPririlioAccessToken();
                this.screenName = "Communauty";
                break;

            case WV_MY_BODY:
                mUrl = mApiConf.getPririlioMyBodyURL(((ONConnectApplication) getApplication()).getCurrentUser().getLdid());
                mUrl += "&access_token=" + PreferenceManager.getInstance().getPririlioAccessToken();
                this.screenName = "My body";
                break;

            case WV_ACCOUNT:
                // The account page puts no token in its URL. Instead, the stored play session
                // cookie is written to the WebView cookie store and synced before the load.
                CookieManager cookieManager = CookieManager.getInstance();
                String cookieStr = PreferenceManager.getInstance().getPlaySessionCookie();
                cookieManager.setCookie(mApiConf.getPririlioAccountURL(), cookieStr);
                CookieSyncManager.getInstance().sync();
                // The cookie is set for getPririlioAccountURL while the page loaded comes from
                // getMyPririlioAccountURL; the cookie only reaches it if both share a domain and
                // path.
                mUrl = mApiConf.getMyPririlioAccountURL();
                this.screenName = "My account";
                break;
            // The rating page takes its URL directly from the config, with no token and no cookie.
            case WV_RATE_S_700:
                mUrl = mApiConf.getPririlioRateOS700();
                this.screenName = "Scale700 rating";
                break;
        }

    }

    /* #################################################################################################################
     * #
     * #     WEBSERVICE MANAGEMENT
     * #
     * ################################################################################################################# */

    private void launchWebView()
    {
        // The stored token is read again at load time and checked by an authentication task; the
        // WebView is made visible and loaded only on success.
        String token = PreferenceManager.getInstance().getPririlioAccessToken();
        AuthentificationAsyncTask mTaskGetAuthent = new AuthentificationAsyncTask(token, new AuthentificationAsyncTask.IAuthentListener()
        {
            @Override
            public void onRequestSuccess(GUser user)
            {
                Log.d(TAG, "Token valide");
                mWebView.setVisibility(View.VISIBLE);

                // When a load begins, the listener shows the waiting layout and starts analytics
                // timing; when it ends, it hides the layout and reports screenName. The null
                // checks cover a layout without ll_waiting.
                WebViewHolder.IWebViewListener listener = new WebViewHolder.IWebViewListener()
                {
                    @Override
                    public void onLoadBegin()
                    {
                        gacApplication.onLoadStart();
                        if (ll_waiting != null)
                        {
                            ll_waiting.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onLoadEnd()
                    {
                        gacApplication.onLoadEnd(screenName);
                        if (ll_waiting != null) ll_waiting.setVisibility(View.GONE);
                    }
                };
                WebViewHolder wvh = new WebViewHolder(listener);

                // When WSSE is enabled, an X-WSSE header built from the configured username and
                // secret is generated for this load and sent with it. Otherwise the URL is loaded
                // with no extra headers.
                if (mApiConf.enabledWXSSE())
                {
                    Map<String, String> headers = new HashMap<>();
                    String wsseHeaderValue = generateWsseHeader(mApiConf.getUsername(), mApiConf.getSecret());
                    headers.put("X-WSSE", wsseHeaderValue);
                    wvh.loadURL(WvActivity.this, mWebView, mUrl, ll_waiting, headers);
                }
                else
                {
                    wvh.loadURL(WvActivity.this, mWebView, mUrl, ll_waiting);
                }
            }

            @Override
            public void onRequestError(String error)
            {
                // A token the service rejects sends the user to the authentication screen and
                // closes this one.
                Log.e("onRequestError --> error = " + error);
                Intent intent = new Intent(WvActivity.this, AuthentActivity.class);
                startActivity(intent);
                WvActivity.this.finish();
            }
        });

        // execute starts the token check, and its result reaches the listener above.
        mTaskGetAuthent.execute();
    }

}
