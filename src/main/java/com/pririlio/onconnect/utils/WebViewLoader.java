/*
 * Each loadURL overload installs a fresh WebViewClient whose callbacks share the instance fields
 * isBusy and nbRetry. onPageStarted arms a delayed error check, onPageFinished disarms it through
 * a flag and two seconds later either hides the progress view or reloads, and onReceivedError
 * blanks the view and shows the error at once. shouldOverrideUrlLoading loads a followed link
 * itself and sets isBusy, which makes onPageStarted skip the next page until the delayed check or
 * an error clears it. The header overload also resends its headers on every link it takes over.
 */
package com.pririlio.onconnect.utils;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pririlio.onconnect.BaseActivity;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;

import java.util.Map;

/**
 * Loads a URL into a WebView with a 30 second error timeout, shows the same error when a page
 * fails, and reloads up to five times while the rendered content height stays zero.
 */
public class WebViewLoader {

    private static final String TAG = WebViewLoader.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Static, so shared by every instance; each is only incremented, and only for URLs without
     * "access_token".
     */
    private static int nbOfLoadUrlCalls = 0;
    private static int nbOfPageStartedCalls = 0;
    private static int nbOfPageFinishedCalls = 0;
    private static int nbOfShouldOverrideCalls = 0;
    /**
     * Counts reloads made because the content height was zero; it is never reset here, so after
     * five reloads on one instance later empty pages are accepted without reloading.
     */
    private int nbRetry=0;


    private IWebViewListener mListener = null;
    /**
     * True from a taken-over navigation until the two-second content check runs or an error
     * arrives; while true, page starts are not timed or reported and further navigations go to the
     * WebView.
     */
    private boolean isBusy= false ;


    public interface IWebViewListener {
        void onLoadBegin();

        void onLoadEnd();
    }


    public WebViewLoader() {
    }


    public WebViewLoader(IWebViewListener listener) {
        mListener = listener;
    }


    /**
     * Must run on a thread with a Looper, in practice the main thread, because the client's new
     * Handler() binds to the calling thread's looper.
     */
    public void loadURL(final BaseActivity context,
                        final WebView webView,
                        String url,
                        final View progress) {

        if (!url.contains("access_token")) {
            nbOfLoadUrlCalls++;
        }

        CookieManager.getInstance().setAcceptCookie(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            public Handler myHandler = new Handler();

            // Read by the delayed runnable; onPageFinished and onReceivedError set it false so a
            // pending check does nothing instead of being removed.
            boolean timeout = true;

            Runnable timeoutCheck;

            public void onPageStarted(WebView view, String pageUrl, Bitmap icon) {
                // A page started right after shouldOverrideUrlLoading sets isBusy is skipped, so
                // it gets no listener call, no progress view and no timeout of its own.
                if (!isBusy) {
                    super.onPageStarted(view, pageUrl, icon);
                    if (!pageUrl.contains("access_token")) {
                        nbOfPageStartedCalls++;
                    }

                    if (null != mListener) {
                        mListener.onLoadBegin();
                    }

                    // Reset so that a previous page's finish, which set it false, cannot silence
                    // the check for this page.
                    timeout = true;
                    if (progress != null)
                        progress.setVisibility(View.VISIBLE);


                    // affiche une erreur si la page n'a pas fini de charger apres 30 s
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {

                            if (timeout) {
                                WebViewLoader.showLoadError(context);
                            }


                        }
                    };
                    // Posted on the client's own handler in place of the earlier timeout check, so
                    // only the newest page is timed.
                    myHandler.removeCallbacks(timeoutCheck);
                    timeoutCheck = myRunnable;
                    // 30 * 1000 ms, that is 30 seconds after the page start.
                    myHandler.postDelayed(myRunnable, 30 * 1000);

                }
            }


            @Override
            public void onPageFinished(final WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);

                if (!pageUrl.contains("access_token")) {
                    nbOfPageFinishedCalls++;
                }

                if (null != mListener) {
                    mListener.onLoadEnd();
                }


                timeout = false;
                // The progress view stays visible here; it is only hidden by the delayed content
                // check below.
                if (progress != null)
                    progress.setVisibility(View.VISIBLE);




                // Two seconds lets layout produce a content height. Example: height 0 with nbRetry
                // 2 gives nbRetry 3 and a reload; with nbRetry 5 the progress view is hidden even
                // though the height is still 0.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        Log.d(TAG, "onPageFinished: nbRetry=" + nbRetry + " ContentHeight=" + view.getContentHeight());

                        if ((view.getContentHeight() > 0) || (nbRetry >= 5)) {

                            Log.d(TAG, "onPageFinished: il y a du contenu height=" + view.getContentHeight());
                            if (progress != null) {
                                progress.setVisibility(View.GONE);
                                Log.d(TAG, "onPageFinished: on cache la progress heigtwebview=" + webView.getHeight());
                            }

                        } else {
                            Log.d(TAG, "onPageFinished: Aucun contenu, on recharge");

                            nbRetry++;
                            view.reload();

                        }

                        // Cleared on both branches, so the reload's onPageStarted can arm a new
                        // timeout when it arrives later.
                        isBusy=false;

                    }
                }, 2*1000);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Cleared first so the pending 30-second check does not show a second error dialog
                // for the same failure.
                timeout = false;
                view.stopLoading();
                // Replaces the WebView's own error page; history and cache are then cleared.
                view.loadUrl("about:blank");

                Log.e(TAG, String.format("Received error: %s %s %s", errorCode, description, failingUrl));

                webView.clearCache(true);
                webView.clearHistory();
                isBusy=false;
                // The page could not be loaded: said as for a timeout, and the screen closes.
                WebViewLoader.showLoadError(context);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Only the first navigation while not busy is loaded here, and the WebView is kept
                // from loading it too; while busy, returning false lets the WebView follow it.
                if (!isBusy) {
                    if (!url.contains("access_token")) {
                        nbOfShouldOverrideCalls++;
                    }
                    view.loadUrl(url);
                    // Set after loadUrl, which only queues the load, so the resulting
                    // onPageStarted already sees isBusy true.
                    isBusy=true;
                    return true;
                }
                return false;

            }
        });


        // Replaces any chrome client set earlier on this WebView with one using default behaviour.
        webView.setWebChromeClient(new WebChromeClient() {
        });

        loadUrl(webView, url);

    }



    /**
     * Same flow as the first overload, but headers go with the first load and each taken-over
     * link, no counters are kept, and finishing a page does not show the progress view again.
     */
    public void loadURL(final BaseActivity context,
                        final WebView webView,
                        String url,
                        final View progress, final Map<String, String> headers) {

        CookieManager.getInstance().setAcceptCookie(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public Handler myHandler = new Handler();

            boolean timeout = true;

            Runnable timeoutCheck;

            public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (!isBusy) {
                    super.onPageStarted(view, url, icon);

                    if (null != mListener) {
                        mListener.onLoadBegin();
                    }

                    timeout = true;
                    if (progress != null)
                        progress.setVisibility(View.VISIBLE);

                    // affiche une erreur si la page n'a pas fini de charger apres 30 s
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {

                            if (timeout) {
                                WebViewLoader.showLoadError(context);
                            }


                        }
                    };
                    myHandler.removeCallbacks(timeoutCheck);
                    timeoutCheck = myRunnable;
                    myHandler.postDelayed(myRunnable, 30 * 1000);
                }
            }


            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);


                if (null != mListener) {
                    mListener.onLoadEnd();
                }


                timeout = false;


                // Same two-second content check and retry rule as the first overload, sharing the
                // same nbRetry counter.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        Log.d(TAG, "onPageFinished: nbRetry=" + nbRetry + " ContentHeight=" + view.getContentHeight());
                        if ((view.getContentHeight() > 0) || (nbRetry >= 5)) {
                            Log.d(TAG, "il y a du contenu height=" + view.getContentHeight());
                            if (progress != null) {
                                progress.setVisibility(View.GONE);
                                Log.d(TAG, "on cache la progress heigtwebview=" + webView.getHeight());
                            }

                        } else {
                            Log.d(TAG, "Aucun contenu, on recharge");
                            nbRetry++;
                            view.reload();

                        }

                        isBusy=false;

                    }
                }, 2*1000);



            }



            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("URL", "onReceivedError = " + errorCode);
                timeout = false;
                view.stopLoading();
                view.loadUrl("about:blank");

                Log.e(TAG, String.format("Received error: %s %s %s", errorCode, description, failingUrl));
                Log.e("URL", String.format("Received error: %s %s %s", errorCode, description, failingUrl));

                webView.clearCache(true);
                webView.clearHistory();
                isBusy=false;
                // The page could not be loaded: said as for a timeout, and the screen closes.
                WebViewLoader.showLoadError(context);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (!isBusy) {
                    // WebView.loadUrl(url, headers) applies the headers only to that request, so
                    // each followed link is reloaded with them here.
                    loadUrl(view, url, headers);
                    isBusy=true;
                    return true;
                }
                return false;

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

        });

        loadUrl(webView, url, headers);

    }


    private void loadUrl(final WebView webView, final String url) {
        webView.loadUrl(url);
    }

    private void loadUrl(final WebView webView, final String url, Map<String, String> header) {
        // The map's entries are sent as extra request headers for this load only.
        webView.loadUrl(url, header);
    }

    /**
     * Shows the page-load error, as for a page that failed or did not finish in time, and closes
     * the screen once it is dismissed.
     */
    static void showLoadError(final BaseActivity context) {
        // BadTokenException is thrown when the activity's window is already gone; the dialog is
        // then skipped and the activity is not finished by this call.
        try {
            final PririlioAlertDialog dialog = new PririlioAlertDialog(context);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Any dismissal, by button or back key, closes the screen that owned the
                    // WebView.
                    context.finish();
                }
            });
            dialog.showErrorLoadWebView();
        } catch (WindowManager.BadTokenException e) {
            e.getStackTrace();
        }
    }
}
