/*
 * Runs the weigh-in screen of the Scale 700 flow, in one of two modes chosen by whether a caller
 * started it for a result. With no caller it is the first weigh-in: it sets static first-weight
 * flags here and on OnScale700. onResume then loads the current device, device info and user into
 * the ConnectedActivity state. Its button opens SynchronizeActivity and sends user data and time
 * to the scale before disconnecting. With a caller, the button returns RESULT_OK and back returns
 * RESULT_CANCELED. Without a caller, back opens the profile list or the delete-profile screen,
 * depending on IS_REPLACING_PROFIL.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.utils.ui.OpenButton;

public class HelpAppairageStep5Activity extends ConnectedActivity {

    /**
     * When this extra is true, back goes to DeleteProfilActivity instead of ListProfilActivity.
     */
    public static String IS_REPLACING_PROFIL = "IS_REPLACING_PROFIL";
	/**
	 * Starts true and is cleared only in result mode. It selects the analytics label in onPause.
	 */
	private boolean isFirstWeight = true;
    /**
     * Static, so it holds its value across instances: set when a screen is opened without a
     * caller, cleared when one is opened for a result; onResume depends on it.
     */
    public static boolean isRealFirstWeight = false;
    private boolean isReplacingProfil = false;
    /**
     * Comes from the "profil" extra and is read only in first-weight mode. It is the slot passed
     * to putUserName.
     */
    String profil = null;
    /**
     * Assigned only in onResume when isRealFirstWeight is set. updateAndDisconnectScale reads it.
     */
    private GUser mUser;

    private AnalyticsApplication gacApplication;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_appairage_step5);

        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        isReplacingProfil = getIntent().getBooleanExtra(IS_REPLACING_PROFIL, false);

		ImageView imageViewPairingProcessScale700 = (ImageView) findViewById(R.id.imageViewPairingProcessScale700);
		TextView textViewPairingProcessScale700Title = (TextView) findViewById(R.id.textViewPairingProcessScale700Title);
		TextView textViewPairingProcessScale700SubTitle = (TextView) findViewById(R.id.textViewPairingProcessScale700SubTitle);
		OpenButton btnPairingProcessNextStep = (OpenButton) findViewById(R.id.btnPairingProcessNextStep);


		imageViewPairingProcessScale700.setImageResource(R.drawable.img_feet_on_scale2);

		// getCallingActivity is non-null only when this screen was started with
		// startActivityForResult.
		if (getCallingActivity() == null){
			//first weight
			textViewPairingProcessScale700Title.setText(R.string.ExplainFirstWeightDescription);
			textViewPairingProcessScale700SubTitle.setText(R.string.ExplainWeightDescription2);
            profil = getIntent().getStringExtra("profil");

            isRealFirstWeight = true;
            Log.d(TAG, "LOG : is real first weight true.");

            // The same mode is mirrored onto OnScale700's static flag.
            OnScale700.isRealFirstWeight = true;
		}
		else {
			textViewPairingProcessScale700Title.setText(R.string.ExplainWeightDescription);
			textViewPairingProcessScale700SubTitle.setText(R.string.ExplainWeightDescription2);
			isFirstWeight = false;

			isRealFirstWeight = false;
			OnScale700.isRealFirstWeight = false;
            Log.d(TAG, "LOG : is real first weight false.");
		}
		

		if (btnPairingProcessNextStep != null){
			btnPairingProcessNextStep.setText(Html.fromHtml(getResources().getString(R.string.ExplainFirstWeightButtonValidateLine1)));
			btnPairingProcessNextStep.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getCallingActivity() == null){
						//first weight
                            Intent nextIntent = new Intent(HelpAppairageStep5Activity.this, SynchronizeActivity.class);
                            // The device type and MODE_FIRST_WEIGHT tell SynchronizeActivity which
                            // flow to run.
                            nextIntent.putExtra("PARAM_FIND_DEVICE_TYPE", OnScale700.ONSCALE700_TYPE);
                            nextIntent.putExtra(SynchronizeActivity.PARAM_MODE_SCREEN, SynchronizeActivity.MODE_FIRST_WEIGHT);
                            startActivity(nextIntent);
                            finish();

                            // finish does not end this method, so the scale writes still run. They
                            // rely on mDevice and mUser, which onResume loaded because onCreate
                            // set isRealFirstWeight in this mode.
                            updateAndDisconnectScale();
					}
					else {
						// Result mode only reports success to the caller and closes.
						setResult(RESULT_OK);
						finish();
					}
				}
			});
		}

		OpenButton actionBarRetour = (OpenButton) findViewById(R.id.actionBarRetour);

		if (actionBarRetour != null){
			actionBarRetour.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	/**
	 * Writes the user's first name to the profile slot, then profile, gender, age and height, then
	 * the time. It then asks the device to disconnect, with callbacks that do nothing, and finally
	 * calls this activity's own disconnect.
	 */
	private void updateAndDisconnectScale() {
        mDevice.putUserName(profil, mUser.getFirstName());
        mDevice.putUserInformation(mUser.getProfil(), mUser.getGenderType(), mUser.getAge(), mUser.getHeight());
        mDevice.putTime();

        mDevice.putDisconnect(new IGActivityDevice.IDisconnectDeviceListener() {
            @Override
            public void onDisconnectError() {

            }

            @Override
            public void onDisconnectSuccess() {

            }
        });

        disconnect(null);
    }

    @Override
    protected void onConnecting() {

    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onReady() {

    }

    @Override
    protected void onDisconnect() {
        // Of the connection callbacks, only a disconnect does something here: it shows the
        // connection-problem message.
        showDeviceConnectProblem();
    }

    @Override
    protected void onConnect() {

    }

    @Override
    protected void onError(int error, String message) {

    }


	@Override
	protected void onResume() {
		super.onResume();

        gacApplication.onInScreen();

        // onCreate has set the static flag to this screen's mode, so only a first weigh-in screen
        // restores these Scale 700 settings.
        if(isRealFirstWeight) {
            // These fields are inherited connection state, set to the Scale 700 values that step 2
            // forwards during pairing. The listener is attached so connection events reach this
            // activity's callbacks.
            isNewDevice = true;
            mNextScreen = 2;
            removeDeviceOnError = true;
            mType = OnScale700.ONSCALE700_TYPE;
            mProtocolName = "BLE_OnScale700";
            mConnectivityName = "BLE";
            mName = "Scale 700";
            mDevice = ((ONConnectApplication) getApplication()).getCurrentDevice();
            mDevice.getConnection().setDeviceListener(mDeviceListener);
            mDeviceInfo = ((ONConnectApplication) getApplication()).getCurrentDeviceInfo();

            mUser = ((ONConnectApplication) getApplication()).getCurrentUser();
        }

	}

	@Override
	protected void onPause() {
		super.onPause();

		String textTracking = null;

		// In first-weight mode isFirstWeight is still true, so the pairing label is used. Result
		// mode reports the synchro label.
		if (isFirstWeight){
			textTracking = "Scale700 pairing: go on the scale (first weight)";
		}
		else {
			textTracking = "Scale700 synchro: go the Scale700 (synchro)";
		}
		gacApplication.onOutScreen(textTracking);
	}


	@Override
	public void onBackPressed() {
		
		// With no caller, the previous screen is opened explicitly. With a caller, it is told the
		// step was cancelled. Both paths then finish.
		if (getCallingActivity() == null){
			if (!isReplacingProfil) {
				Intent previousIntent = new Intent(this, ListProfilActivity.class);
				startActivity(previousIntent);
			} else {
				Intent previousIntent = new Intent(this, DeleteProfilActivity.class);
				startActivity(previousIntent);
			}

		}
		else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
