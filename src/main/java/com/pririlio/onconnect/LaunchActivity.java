/*
 * Provides the base for start-up screens: it fetches the current user's remote data in a fixed
 * chain and then opens HomeActivity. getUserMeasures loads stored preferences into the current
 * user and requests measures. Their success listener copies height, heart rates, weight and body
 * composition into the user and a Weight, then requests the profile. The profile listener sets
 * birthday, gender and age. Each success, error and start-up exception ends in starthomeActivity,
 * which notifies the caller, saves the user, starts the scale service when needed, opens home and
 * finishes.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Build;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.linkdata.measures.GetUserMeasuresAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.GetUserProfileAsyncTask;
import com.pririlio.onconnect.api.utils.DataUtils;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.service.PairingOnScaleService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class LaunchActivity extends BaseActivity {

	// Informations Récup de l'utilisateur
	private IGetUserInformationListener getUserInformationListener = null;
	/**
	 * Assigned in getUserMeasures. getUserProfile and both listeners use it, so getUserMeasures
	 * has to run first.
	 */
	protected GUser mUser; 
	/**
	 * onSuccess is called from starthomeActivity, so it fires on every ending path, including
	 * errors.
	 */
	public interface IGetUserInformationListener {
		void onSuccess();
	}

	protected void getUserMeasures(IGetUserInformationListener listener) {

		getUserInformationListener = listener;
		mUser = ((ONConnectApplication) getApplication()).getCurrentUser();
		PreferenceManager prefs = PreferenceManager.getInstance();
		// Stored preferences are loaded into the user before the request, and the OnScale profile
		// slot comes from them.
		prefs.loadUserPref(getApplicationContext(), mUser);
		mUser.setProfil(prefs.getOnScaleProfilUser());

		// The request is issued on the UI thread. An exception while starting it skips the fetch
		// and goes straight to home.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					LinkData.getUserMeasures(mUser, 1, getUserMeasuresListener);

				} catch (Exception e) {
					e.printStackTrace();
					starthomeActivity();
				}

			}
		});
	}
	
	/**
	 * Called only from the measures success listener, as the second link of the chain.
	 */
	protected void getUserProfile() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					LinkData.getUserProfil(mUser, getUserProfileListener);

				} catch (Exception e) {
					e.printStackTrace();
					starthomeActivity();
				}

			}
		});
	}

	protected void starthomeActivity() {

		// This runs on error paths too, not only after a successful fetch.
		if (getUserInformationListener != null)
			getUserInformationListener.onSuccess();
		saveUserInformation(mUser);
		PreferenceManager prefs = PreferenceManager.getInstance();
		// Start the Scale 700 (type 2001) service once if such a device is known
		if(prefs.getLastDevice(OnScale700.ONSCALE700_TYPE) != null && !((ONConnectApplication) getApplication()).isSynchro()) {
			Intent bindIntent = new Intent(this, PairingOnScaleService.class);
			bindIntent.putExtra("PARAM_FIND_DEVICE_TYPE", OnScale700.ONSCALE700_TYPE);
			// From Android O, a service started outside the foreground must be started with
			// startForegroundService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(bindIntent);
			} else {
				startService(bindIntent);
			}
			((ONConnectApplication) getApplication()).setSynchro(true);
		}
		// Finishing takes the launch screen off the back stack behind home.
		startActivity(new Intent(LaunchActivity.this, HomeActivity.class));
		finish();
	}

    protected final GetUserMeasuresAsyncTask.IGetUserMeasuresListener getUserMeasuresListener = new GetUserMeasuresAsyncTask.IGetUserMeasuresListener() {
		
		@Override
        public void onRequestSuccess(List<GetUserMeasuresAsyncTask.Measure> mesures) {
            PreferenceManager prefs = PreferenceManager.getInstance();
            	Weight newWeight = new Weight();
                // Each measure is matched by unit id. Inside a match, every point overwrites the
                // previous one, so the last entry iterated wins.
                for (GetUserMeasuresAsyncTask.Measure measure : mesures) {
                    if(measure.getUnitid().equals(GetUserMeasuresAsyncTask.UNITID_HEIGHT_CM)){
                        for (Map.Entry<Date,GetUserMeasuresAsyncTask.Value> point : measure.getValue().entrySet()) {
                            // Values are parsed as integers. A non-integer string throws
                            // NumberFormatException, which this listener does not catch.
                            mUser.setHeight(Integer.parseInt(point.getValue().getValue()));
                        }
                    }
                    if(measure.getUnitid().equals(GetUserProfileAsyncTask.UNITID_HR_MAX)){
                        for (Map.Entry<Date,GetUserMeasuresAsyncTask.Value> point : measure.getValue().entrySet()) {
                            mUser.setHr_max(Integer.parseInt(point.getValue().getValue()));
                        }
                    }
                    if(measure.getUnitid().equals(GetUserProfileAsyncTask.UNITID_HR_REST)){
                        for (Map.Entry<Date,GetUserMeasuresAsyncTask.Value> point : measure.getValue().entrySet()) {
                            mUser.setHr_rest(Integer.parseInt(point.getValue().getValue()));
                        }
                    }
                    if(measure.getUnitid().equals(GetUserMeasuresAsyncTask.UNITID_WEIGHT_G)){
                        for (Map.Entry<Date,GetUserMeasuresAsyncTask.Value> point : measure.getValue().entrySet()) {
                            // The user keeps the weight in grams, while the saved Weight stores
                            // kilograms.
                            mUser.setWeight(Integer.parseInt(point.getValue().getValue()));
                            newWeight.setDate(point.getKey());
                            // Grams become kilograms here: "72500" gives 72500 / 1000.0f = 72.5.
                            newWeight.setmWeight(Integer.parseInt(point.getValue().getValue())/1000.0f);                        
                        }
                    }
                    if(measure.getUnitid().equals(GetUserMeasuresAsyncTask.UNITID_BODY_FAT_PERCENT)){
                        for (Map.Entry<Date,GetUserMeasuresAsyncTask.Value> point : measure.getValue().entrySet()) {
                        	newWeight.setmBodyFatRatio(Integer.parseInt(point.getValue().getValue()));                        
                        }
                    }
                    if(measure.getUnitid().equals(GetUserMeasuresAsyncTask.UNITID_BODY_MUSCLE_PERCENT)){
                        for (Map.Entry<Date,GetUserMeasuresAsyncTask.Value> point : measure.getValue().entrySet()) {
                        	newWeight.setmMuscleMassRatio(Integer.parseInt(point.getValue().getValue()));                        
                        }
                    }
                    if(measure.getUnitid().equals(GetUserMeasuresAsyncTask.UNITID_BODY_BONE_PERCENT)){
                        for (Map.Entry<Date,GetUserMeasuresAsyncTask.Value> point : measure.getValue().entrySet()) {
                        	newWeight.setmBoneDensity(Integer.parseInt(point.getValue().getValue()));                        
                        }
                    }
                    if(measure.getUnitid().equals(GetUserMeasuresAsyncTask.UNITID_BODY_WATER_PERCENT)){
                        for (Map.Entry<Date,GetUserMeasuresAsyncTask.Value> point : measure.getValue().entrySet()) {
                        	newWeight.setmBodyWaterRatio(Integer.parseInt(point.getValue().getValue()));                        
                        }
                    }
                    
                }
            	// Saved only when a weight measure gave it a date.
            	if (newWeight.getDate() != null) prefs.saveLastWeight(newWeight);
            	// The chain goes on to the profile only from this success path. The error path
            	// goes straight to home.
            	getUserProfile();
            
        }

        @Override
        public void onRequestError(int status, String message) {
        	starthomeActivity();
        }
    };

    protected final GetUserProfileAsyncTask.IGetUserProfileListener getUserProfileListener = new GetUserProfileAsyncTask.IGetUserProfileListener() {

		@Override
        public void onRequestSuccess(GetUserProfileAsyncTask.Profil profile) {
            
            // The birthdate string must match this pattern to be parsed.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
				// A birthdate that does not match yyyy-MM-dd clears the birthday and leaves gender
				// and age unchanged; a gender that is not a number leaves the gender unchanged.
				mUser.setBirthday(sdf.parse(profile.getBirthdate()));
				mUser.setGenderType(Integer.parseInt(profile.getGender()));
				// Age is the number of years from the parsed birthday to now.
				mUser.setAge(DataUtils.getDiffYears(mUser.getBirthday(), new Date()));
			} catch (ParseException e) {
				mUser.setBirthday(null);
			} catch (NumberFormatException e) {
				// The gender failed to parse, but the birthday was already set, so the age is
				// still computed.
				mUser.setAge(DataUtils.getDiffYears(mUser.getBirthday(), new Date()));
			}
            // Home opens whatever the parse outcome.
            starthomeActivity();
        }

        @Override
		public void onRequestError(int status, String message) {
        	starthomeActivity();
        }
    };
}
