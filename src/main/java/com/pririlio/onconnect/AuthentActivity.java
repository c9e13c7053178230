/*
 * Shows the choice between signing in and creating an account, hands either choice to
 * AuthentWebViewActivity, and closes once that screen returns success. The previous-screen code
 * from the launching intent picks the theme, travels to the web view and comes back in its result,
 * where a first-launch code decides whether this screen reports success to its own caller. Resume
 * and pause bracket the analytics timing for the page, and back asks for confirmation before
 * quitting.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.service.DKTCAlertService;
import com.pririlio.onconnect.utils.NetworkUtils;
import com.pririlio.onconnect.utils.ui.OpenButton;

public class AuthentActivity extends LaunchActivity implements View.OnClickListener {

    AnalyticsApplication application;

	private static final int REQUEST_CODE_AUTHENT_WEBVIEW = 1;

    public static final String PREVIOUS_SCREEN_PARAM = "PREVIOUS_SCREEN_PARAM";
    public static final int PREVIOUS_SCREEN_FIRST_LAUNCH = 1;

	private OpenButton mBtnConnect;
	private OpenButton mBtnRegister;

    private OpenButton mButtonBack;

    /**
     * Stays -1 when the intent has no PREVIOUS_SCREEN_PARAM; only PREVIOUS_SCREEN_FIRST_LAUNCH
     * changes the theme or the result.
     */
    private int mPrevScreen = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPrevScreen = getIntent().getIntExtra(PREVIOUS_SCREEN_PARAM, -1);
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        if (mPrevScreen == PREVIOUS_SCREEN_FIRST_LAUNCH) {
            setTheme(R.style.AppThemeBack);
        } else {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authent);
        
        // Google analytics
        application = (AnalyticsApplication)getApplication();
        application.getDefaultTracker();

		mBtnConnect = (OpenButton) findViewById(R.id.btn_connect);
		mBtnRegister = (OpenButton) findViewById(R.id.btn_register);

		mBtnConnect.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);

        mButtonBack = (OpenButton) findViewById(R.id.actionBarRetour);
        if (mButtonBack != null) {
            mButtonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }

            });
        }
    }

	@Override
	public void onClick(View v) {
		// Without a connection only the error dialog appears, and nothing is launched.
		if(!NetworkUtils.isConnected(this)){
			final PririlioAlertDialog connectErrorDialog = new PririlioAlertDialog(this);
			connectErrorDialog.showInternetError(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					connectErrorDialog.dismiss();
				}
			});
		}
		else{
			Intent i = new Intent(this, AuthentWebViewActivity.class);
			// extra_connect is true for sign-in and false for registration, and the web view
			// receives mPrevScreen so that it can return it in the result.
			if(v.getId()==mBtnConnect.getId()){
				i.putExtra("extra_connect", true);
			}else if(v.getId()==mBtnRegister.getId()){
				i.putExtra("extra_connect", false);
			}
	        i.putExtra(PREVIOUS_SCREEN_PARAM, mPrevScreen);
	        startActivityForResult(i, REQUEST_CODE_AUTHENT_WEBVIEW);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancel from the web view, keeps this screen open.
		if ( requestCode == REQUEST_CODE_AUTHENT_WEBVIEW && resultCode == RESULT_OK ) {
			int prevScreen = data.getIntExtra(PREVIOUS_SCREEN_PARAM, -1);

			// Only a first-launch flow returns RESULT_OK to the caller; otherwise this screen
			// closes with no result set.
			if (prevScreen == PREVIOUS_SCREEN_FIRST_LAUNCH) {
				setResult(RESULT_OK);		// notify the caller
			}

			finish();	// close this activity
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the unnamed timer that onPause reports under the choice-page name, unless a popup
        // callback moves the shared start first.
        application.onInScreen();
        PreferenceManager.getInstance().load(this);
        // The show callback starts a named timer for the popup, the store-link callback starts one
        // for the link and opens the store intent, and the third callback sends the popup's time.
        DKTCAlertService.getInstance().displayDKTCPopup(this, new DKTCAlertService.OnShowPopup() {
            @Override
            public void onShow() {
                application.onInScreen(AnalyticsApplication.POPUP_DKTC);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.onInScreen(AnalyticsApplication.EXTERNAL_LINK_DKTC_STORE);
                startActivity(DKTCAlertService.getInstance().getIntent());
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.onOutScreen(AnalyticsApplication.POPUP_DKTC);
            }
        });
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// No start is stored under this name, so the value is the time since the last shared
    	// start.
    	application.onOutScreen(AnalyticsApplication.PAGE_NAME_CHOICE_LOGIN_OR_CREATE_ACCOUNT);
    }

    @Override
    public void onBackPressed() {
        final PririlioAlertDialog quitDialog = new PririlioAlertDialog(this);
        View.OnClickListener onCancelListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                quitDialog.dismiss();
            }
        };
        View.OnClickListener onQuitAppListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                quitDialog.dismiss();
                // The qualified super call runs the inherited back handling from inside the
                // listener, and it runs only after the user confirms in the quit dialog.
                AuthentActivity.super.onBackPressed();
            }
        };
        quitDialog.showQuitMyPririlioActivity(onQuitAppListener, onCancelListener);
    }
}
