/*
 * Base for the app's activities. On creation it loads the general preferences and those of the
 * current user. Two static fields record which activity last came to the front and whether one is
 * active. onStart and onResume record the running class name; onStop cleans up only when the
 * stopping activity is still the recorded one. That cleanup cancels pairing or sync under a Home
 * activity, stops the three background services and clears the post-measures notification. Helpers
 * save or clear the signed-in user, sign out, build an X-WSSE header and show the profile-mismatch
 * dialog.
 */
package com.pririlio.onconnect;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.appcompat.app.AppCompatActivity;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.service.PairingOnScaleService;
import com.pririlio.onconnect.service.PostMeasuresToLinkDataService;
import com.pririlio.onconnect.service.SynchronizeOnScaleService;
import com.pririlio.onconnect.utils.WsseUtil;

public abstract class BaseActivity extends AppCompatActivity {

	private static final String TAG = "BaseActivity";

	/**
	 * Shared by every activity: set true by onStart or onResume, and false only when the recorded
	 * activity stops.
	 */
	protected static boolean active = false;

    /**
     * Class name of the activity that last ran onStart or onResume; empty before any has.
     */
    protected static String currentActivity = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.getInstance().load(this);
		// General preferences are loaded before the preferences of the application's current user.
		PreferenceManager.getInstance().loadUserPref(this, getCurrentUser());
	}
	
	public GUser getCurrentUser() {
		return ((ONConnectApplication)getApplication()).getCurrentUser();
	}

    @Override
    public void onStart() {
        super.onStart();
        currentActivity = getClass().getName();
        // Any class whose name contains Home is stored on the application as the current home
        // screen.
        if(currentActivity.contains("Home")) ((ONConnectApplication)getApplication()).setCurrentHome(currentActivity);
        active = true;
    }

	@Override
	public void onStop() {
		super.onStop();
		// When activity A starts B, B's onStart sets currentActivity to B before A's onStop runs.
		// A then skips cleanup, and the services keep running.
		if(currentActivity.equals(getClass().getName())) {
			active = false;
			// Pairing and sync are cancelled only for names containing HomeActivity, but the
			// services are stopped and the notification cleared for any recorded activity.
			if(currentActivity.contains("HomeActivity")) {
				if (PairingOnScaleService.pairingInProgress()) PairingOnScaleService.cancelOperation();
				if (SynchronizeOnScaleService.synchronizeInProgress()) SynchronizeOnScaleService.cancelOperation();
			}
			Intent pairing = new Intent(this, PairingOnScaleService.class);
			stopService(pairing);
			Intent syncron = new Intent(this, SynchronizeOnScaleService.class);
			stopService(syncron);
			Intent post = new Intent(this, PostMeasuresToLinkDataService.class);
			stopService(post);
			deleteNotification();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        currentActivity = getClass().getName();
		active = true;
	}

	protected void deleteNotification() {
		NotificationManager notificationService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationService.cancel(PostMeasuresToLinkDataService.NOTIFICATION_ID);
	}

	/**
	 * Stores the user, even null, on the application. For a real user it loads that user's
	 * preferences and sets the OnMove200 default sport when the stored id is -1. For null it
	 * closes the user preferences.
	 */
	public void saveUserInformation(GUser user) {
		((ONConnectApplication)getApplication()).setUser(user);
		if(user!=null){	
			PreferenceManager.getInstance().loadUserPref(getApplicationContext(), user);
			if(PreferenceManager.getInstance().getDefautSportId(OnMove200.ONMOVE200_TYPE) == -1) {
				PreferenceManager.getInstance().setDefautSportId(OnMove200.ONMOVE200_TYPE, OnMove200.ONMOVE200_DEFAULT_SPORT_ID);
			}
		}else{
			PreferenceManager.getInstance().closeUserPref(getApplicationContext(), user);
		}
	}
	
	protected void launchNextActivity(Intent i) {
		startActivity(i);
		finish();
	}
	
    /**
     * Signing out clears WebView cookies, the application user and the stored access token. From
     * HomeActivity it opens AuthentActivity; from anywhere else it opens HomeActivity with the
     * disconnect extra. Both paths finish this activity.
     */
    public void launchDisconnect() {
	    CookieSyncManager.createInstance(this);
    	CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.removeAllCookie();
        ((ONConnectApplication)getApplication()).setUser(null);
        PreferenceManager.getInstance().setPririlioAccessToken(null);

        if(this instanceof HomeActivity){
        	Intent i = new Intent(this, AuthentActivity.class);
        	startActivity(i);
        }else {
            Intent i = new Intent(this, HomeActivity.class);
            i.putExtra("disconnect", true);
    		startActivity(i);
    	}
    	finish();
	}
	
	public static String generateWsseHeader(String username, String secret) {
        return new WsseUtil(username, secret).getWsseHeader();
    }

	/**
	 * Methode a appeler pour afficher une Alert Dialog lorsque le profil ne correspond pas
	 */
	protected void showBadProfilDialog(GUser user, Object device) {
		// The dialog appears only when both a user and a device are given, with the device's
		// toString as its label; otherwise only an error is logged.
		if(device != null && user!=null) {
			final PririlioAlertDialog dialogBadProfil = new PririlioAlertDialog(this);
			View.OnClickListener emailListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogBadProfil.dismiss();
					// The email action opens a chooser only when some app can handle mailto, and
					// the activity finishes either way.
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:"));
					intent.putExtra(Intent.EXTRA_EMAIL,new String[] {"support@vendor.example"});
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(Intent.createChooser(intent, null));
					}
					finish();
				}
			};

			View.OnClickListener homeListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogBadProfil.dismiss();
					// The home action finishes this activity and then opens HomeActivity.
					finish();
					Intent intent = new Intent(BaseActivity.this, HomeActivity.class);
					startActivity(intent);
				}
			};

			dialogBadProfil.showBadProfil(user.getProfil(), device.toString(), emailListener, homeListener);
		}else {
			Log.e(TAG,"Aucune information sur le profil");
		}
	}
}
