/*
 * Shows a page of the service in a WebView with a back button in the action bar, the page chosen
 * by the int extra WV_EXTRA. onCreate reads the API config and builds the URL once through
 * refreshUrl. Each onResume either shows an internet error dialog or checks the stored token
 * before loading that URL, adding an X-WSSE header when the config enables it. Pages load through
 * WebViewLoader with a listener that reports analytics timing, and a failed token check opens the
 * authentication screen.
 */
package com.pririlio.onconnect;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import com.pririlio.onconnect.utils.WebViewLoader;
import com.pririlio.onconnect.utils.ui.OpenButton;

import java.util.HashMap;
import java.util.Map;

public class WvBackActivity extends BaseActivity
{
    private static final String TAG = WvBackActivity.class.getSimpleName();

    /**
     * Set to true when a connected resume dismisses the error dialog, so the dismiss listener
     * keeps the activity open. The dialog's button sets it to false, so a dismissal from there
     * finishes the screen.
     */
    protected boolean dismissFromResume;

    /**
     * Handled values of the extra; anything outside 4 to 7, including the default 0, leaves mUrl
     * unset.
     */
    public static final String WV_EXTRA = "wv_extra";
    public static final int WV_MY_BODY = 4;
    public static final int WV_VIDEOS = 5;
    public static final int WV_FAQ = 6;
    public static final int WV_NOTICE = 7;

    private AnalyticsApplication gacApplication;

    private PririlioAlertDialog connectErrorDialog;

    /* Attributes */
    private WebView mWebView;
    private String mUrl;
    private OnConnectAPI.Config mApiConf;
    private int mode;
    private RelativeLayout ll_waiting;
    private String screenName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wv_back);

        /* Set Analytics tracker */
        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        // The back button only finishes the activity; the null check allows a layout without it.
        OpenButton returnButton = (OpenButton) findViewById(R.id.actionBarRetour);
        if (returnButton != null) {
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        mWebView = (WebView) findViewById(R.id.wv_container);

        /* Get PririlioAPI config */
        try
        {
            // If getConfig throws IllegalArgumentException, the config is initialised from the
            // application's mode and read again before refreshUrl needs it.
            mApiConf = OnConnectAPI.getConfig();
        }
        catch (IllegalArgumentException ie)
        {
            OnConnectAPI.initConfig(ONConnectApplication.mode);
            mApiConf = OnConnectAPI.getConfig();
        }

        ll_waiting = (RelativeLayout) findViewById(R.id.ll_waiting);

        /* Get intent information */
        mode = getIntent().getIntExtra(WvBackActivity.WV_EXTRA, 0);
        // The URL is built only here, so it keeps the user id and token current at creation for
        // every later resume.
        refreshUrl();
    }

    private void refreshUrl()
    {
        switch (mode)
        {
            // The body page URL comes from the current user's id, with the stored access token
            // appended as a parameter.
            case WV_MY_BODY:
                mUrl = mApiConf.getPririlioMyBodyURL(((ONConnectApplication) getApplication()).getCurrentUser().getLdid());
                mUrl += "&access_token=" + PreferenceManager.getInstance().getPririlioAccessToken();
                this.screenName = "Weight details";
                break;

            // The videos page URL comes directly from the config, with no token.
            case WV_VIDEOS:
                mUrl = mApiConf.getPririlioDiscoverScale();
                this.screenName = "Videos Scale700";
                break;

            // FAQ and notice both load the support URL from the config; only the notice case sets
            // a screen name.
            case WV_FAQ:
                mUrl = mApiConf.getPririlioSupport();
                break;
            case WV_NOTICE:
                mUrl = mApiConf.getPririlioSupport();
                this.screenName = "Notice Scale700";
                break;
        }

    }

    /*---------------------------------------------------------------------------*/

    @Override
    protected void onResume()
    {
        super.onResume();

        /* Check internet connexion */
        if (!NetworkUtils.isConnected(this))
        {
            // The dismiss listener finishes the activity unless the dismissal came from a resume
            // that found the network back.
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

            // The button clears the flag before dismissing, so the listener closes this screen.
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
            // The network is back: a dialog still showing is dismissed with the flag set so the
            // activity stays open, and then the page is loaded.
            if (connectErrorDialog != null && connectErrorDialog.isShowing())
            {
                dismissFromResume = true;
                connectErrorDialog.dismiss();
            }
            // Runs on each connected resume, so the token is checked again and the page reloaded
            // whenever the screen returns.
            launchWebView();
        }
    }

    private void launchWebView()
    {
        // The stored token is checked by an authentication task first; the WebView is shown and
        // loaded only if the check succeeds.
        String token = PreferenceManager.getInstance().getPririlioAccessToken();
        AuthentificationAsyncTask mTaskGetAuthent = new AuthentificationAsyncTask(token,
                new AuthentificationAsyncTask.IAuthentListener()
                {
                    @Override
                    public void onRequestSuccess(GUser user)
                    {
                        Log.d(TAG, "Token valide");
                        mWebView.setVisibility(View.VISIBLE);

                        // This listener only reports load start and end to analytics; the waiting
                        // layout goes to loadURL below instead.
                        WebViewLoader.IWebViewListener listener = new WebViewLoader.IWebViewListener()
                        {
                            @Override
                            public void onLoadBegin()
                            {
                                gacApplication.onLoadStart();
                            }

                            @Override
                            public void onLoadEnd()
                            {
                                gacApplication.onLoadEnd(screenName);
                            }
                        };
                        WebViewLoader wvh = new WebViewLoader(listener);

                        // When WSSE is enabled, an X-WSSE header built from the configured
                        // username and secret is generated for this load. Otherwise the URL is
                        // loaded without extra headers.
                        if (mApiConf.enabledWXSSE())
                        {
                            Map<String, String> headers = new HashMap<>();
                            String wsseHeaderValue = generateWsseHeader(mApiConf.getUsername(),
                                                                        mApiConf.getSecret());
                            headers.put("X-WSSE", wsseHeaderValue);
                            wvh.loadURL(WvBackActivity.this, mWebView, mUrl,
                                        ll_waiting, headers);
                        }
                        else
                        {
                            wvh.loadURL(WvBackActivity.this, mWebView, mUrl, ll_waiting);
                        }
                    }

                    @Override
                    public void onRequestError(String error)
                    {
                        // A rejected token opens the authentication screen and closes this one.
                        Log.e("onRequestError --> error = " + error);
                        Intent intent = new Intent(WvBackActivity.this,
                                                   AuthentActivity.class);
                        startActivity(intent);
                        WvBackActivity.this.finish();
                    }
                });

        // execute starts the check; its outcome arrives through the listener above.
        mTaskGetAuthent.execute();
    }

}
