package com.pririlio.onconnect.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pririlio.onconnect.BaseActivity;
import com.pririlio.onconnect.api.utils.Log;

import java.util.Map;

/**
 * Configures a WebView, loads a URL and shows an error dialog that finishes the activity if a page
 * fails or does not finish within 30 seconds.
 */
public class WebViewHolder {
    private static final String TAG = WebViewHolder.class.getSimpleName();
    private static final boolean DEBUG = true;

    private IWebViewListener mListener = null;
    /**
     * Kept for the timeout dialog, which needs an activity to show on and to finish.
     */
    private BaseActivity aContext= null;

    public interface IWebViewListener {
        void onLoadBegin();

        void onLoadEnd();
    }


    public WebViewHolder(IWebViewListener listener) {
        mListener = listener;
    }

    /**
     * Only the first header map of the varargs is used; a missing or null first map loads the URL
     * without extra headers.
     */
    public void loadURL(BaseActivity context, final WebView webView, String url, View progress, Map<String,String>... headers){
        aContext = context;

        CookieManager.getInstance().setAcceptCookie(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(getWebClient());

        // disabling cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Logs only empty messages or ones mentioning insecure content; other console
                // output is ignored.
                if (TextUtils.isEmpty(consoleMessage.message()) || consoleMessage.message().contains("insecure content")) {
                    Log.e(TAG, "initWebView error : " + consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        if (headers != null && headers.length > 0 && headers[0] != null) {
            loadUrl(webView, url, headers[0]);
        } else
            loadUrl(webView, url);

    }

    /**
     * load the given {@param ulr} in the {@param webView}
     *
     * @param webView the webview object to w which we want to load the URL
     * @param url     the URL to load.
     */
    private void loadUrl(final WebView webView, final String url) {
        Log.d(TAG, "Loading webview URL : " + url);
        webView.loadUrl(url);
    }

    private void loadUrl(final WebView webView, final String url, Map<String, String> header) {
        Log.d(TAG, "Loading webview URL : " + url);
        webView.loadUrl(url, header);
    }


    private WebViewClient getWebClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Log.d(TAG, "l.105 shouldOverrideUrlLoading = " + url);
                // The URL is loaded explicitly into the same view, and returning true keeps the
                // WebView from also loading it itself.
                view.loadUrl(url);
                return true;
            }

            // Shared by every page load through this client; each start sets it, and a finish or
            // error clears it.
            boolean timeout = true;

            private final Handler timeoutHandler = new Handler();

            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
                Log.d(TAG, "onPageStarted = " + url);
                // Re-armed on every start, so a finish or error for an earlier page also cancels
                // the timeout for a newer one.
                timeout = true;

                if (null != mListener) {
                    mListener.onLoadBegin();
                }
                handleTimeout();
            }

            private void handleTimeout() {
                // Each page start replaces the pending 30 second check with its own, so only the
                // newest page is timed.
                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (timeout) {
                            WebViewLoader.showLoadError(aContext);
                        }

                    }
                }, 30 * 1000);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e ) {
                super.onReceivedError(view, request, e);
                Log.d(TAG,"onReceivedError = " + e.toString());
                // A failed image or script leaves the page as it is.
                if (!request.isForMainFrame()) {
                    return;
                }
                timeout = false;
                view.stopLoading();
                // Replaces the error page with a blank one; this blank load fires onPageStarted
                // again and re-arms the timeout.
                view.loadUrl("about:blank");

                Log.e(TAG, String.format("Received error: %s ",e.toString()));

                view.clearCache(true);
                view.clearHistory();

                if (null != mListener) {
                    mListener.onLoadEnd();
                }
                // The page could not be loaded: said as for a timeout, and the screen closes.
                WebViewLoader.showLoadError(aContext);
            }

            @Override
            public void onPageFinished(final WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                Log.d(TAG, "onPageFinished = " + pageUrl);
                if (null != mListener) {
                    mListener.onLoadEnd();
                }
                timeout = false;
            }


        };

    }


}
