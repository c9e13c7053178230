/*
 * Lets the user pick which of eight profile slots on an OnScale700 scale to use while pairing, or
 * take a free slot. onResume reads the current device, device info and user from the application
 * and labels a button for each slot whose username is not empty. A click on a slot button, or on
 * the create button when a free slot exists, goes through putUserName. putUserName stores the slot
 * id in preferences and on the user, saves the user and moves to the next pairing step. Back
 * removes the device, disconnects and returns to product selection.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pririlio.onconnect.api.GProfil;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.OnScale700Manager;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.FabricUtils;
import com.pririlio.onconnect.utils.ui.OpenButton;

import java.util.Map;

public class ListProfilActivity extends ConnectedActivity {
	private OpenButton btnProfil1, btnProfil2, btnProfil3, btnProfil4, btnProfil5, btnProfil6, btnProfil7, btnProfil8;
	private OpenButton btnCreateProfil;
	private GUser mUser;
	/**
	 * Map key of the first empty-username slot met while scanning the profiles in onResume; it
	 * stays empty when every slot has a name.
	 */
	private String placeEmpty = "";
	/**
	 * True when onResume found at least one slot with an empty username; it decides what the
	 * create button does.
	 */
	private boolean empty = false;
	/**
	 * Guards the pairing-success analytics events so they are sent once per activity instance, not
	 * on each resume.
	 */
	private boolean pairingSuccessSent = false;
	/**
	 * Intent extra key under which putUserName hands the chosen slot id to the next step.
	 */
	public final static String PROFIL = "profil";

	private AnalyticsApplication gacApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_profil);
		// GOOGLE ANALYTICS
		gacApplication = (AnalyticsApplication) getApplication();
		gacApplication.getDefaultTracker();
		// GOOGLE ANALYTICS END

		btnProfil1 = (OpenButton) findViewById(R.id.btnProfil1);
		btnProfil2 = (OpenButton) findViewById(R.id.btnProfil2);
		btnProfil3 = (OpenButton) findViewById(R.id.btnProfil3);
		btnProfil4 = (OpenButton) findViewById(R.id.btnProfil4);
		btnProfil5 = (OpenButton) findViewById(R.id.btnProfil5);
		btnProfil6 = (OpenButton) findViewById(R.id.btnProfil6);
		btnProfil7 = (OpenButton) findViewById(R.id.btnProfil7);
		btnProfil8 = (OpenButton) findViewById(R.id.btnProfil8);
		btnCreateProfil = (OpenButton) findViewById(R.id.btnCreateProfil);

		// All nine buttons share one listener, which tells them apart by reference in onClick.
		btnProfil1.setOnClickListener(uiClickListener);
		btnProfil2.setOnClickListener(uiClickListener);
		btnProfil3.setOnClickListener(uiClickListener);
		btnProfil4.setOnClickListener(uiClickListener);
		btnProfil5.setOnClickListener(uiClickListener);
		btnProfil6.setOnClickListener(uiClickListener);
		btnProfil7.setOnClickListener(uiClickListener);
		btnProfil8.setOnClickListener(uiClickListener);
		btnCreateProfil.setOnClickListener(uiClickListener);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// GOOGLE ANALYTICS
		gacApplication.onInScreen();
		// GOOGLE ANALYTICS END

		isNewDevice = true;
		// These inherited fields are set to the OnScale700's type, protocol, connectivity and
		// display names for use by ConnectedActivity.
		mNextScreen = 2;
		removeDeviceOnError = true;
		mType = OnScale700.ONSCALE700_TYPE;
		mProtocolName = "BLE_OnScale700";
		mConnectivityName = "BLE";
		mName = "Scale 700";

		// Precondition: the application must already hold a current device, since its connection
		// is used at once.
		mDevice = ((ONConnectApplication) getApplication()).getCurrentDevice();
		// The listener is attached again on each resume so disconnects seen by this screen call
		// onDisconnect.
		mDevice.getConnection().setDeviceListener(mDeviceListener);
		mDeviceInfo = ((ONConnectApplication) getApplication()).getCurrentDeviceInfo();
		mUser = ((ONConnectApplication) getApplication()).getCurrentUser();

		// The pairing success is recorded once for this screen, not again on each resume.
		if (!pairingSuccessSent) {
			pairingSuccessSent = true;
			// GOOGLE ANALYTICS
			gacApplication.onCustomEvent(AnalyticsApplication.EventActions.PAIRING_SUCCESS, mDeviceInfo, null);
			// GOOGLE ANALYTICS END
			FabricUtils.onCustomEvent(FabricUtils.Metrics.PAIRING_SUCCESS,mDeviceInfo);
		}

		// we get all profile and writing to button :
		placeEmpty = "";
		// Both markers are reset before the scan so a value from an earlier resume does not
		// linger.
		empty = false;
		boolean profileShown = false;
		for (Map.Entry<String, GProfil> entree : OnScale700Manager.getInstance().getProfils().entrySet()) {
			// Keys parse as decimal, so a key such as "03" reaches case 3 and labels btnProfil3
			// "P3 - name"; a key outside 1 to 8 matches no case and labels nothing.
			int profil = Integer.parseInt(entree.getKey());
			if (!entree.getValue().getUsername().equals("")) {
				switch (profil) {
					case 1:
						btnProfil1.setText("P1 - " + entree.getValue().getUsername());
						btnProfil1.setVisibility(View.VISIBLE);
						profileShown = true;
						break;
					case 2:
						btnProfil2.setText("P2 - " + entree.getValue().getUsername());
						btnProfil2.setVisibility(View.VISIBLE);
						profileShown = true;
						break;
					case 3:
						btnProfil3.setText("P3 - " + entree.getValue().getUsername());
						btnProfil3.setVisibility(View.VISIBLE);
						profileShown = true;
						break;

					case 4:
						btnProfil4.setText("P4 - " + entree.getValue().getUsername());
						btnProfil4.setVisibility(View.VISIBLE);
						profileShown = true;
						break;
					case 5:
						btnProfil5.setText("P5 - " + entree.getValue().getUsername());
						btnProfil5.setVisibility(View.VISIBLE);
						profileShown = true;
						break;
					case 6:
						btnProfil6.setText("P6 - " + entree.getValue().getUsername());
						btnProfil6.setVisibility(View.VISIBLE);
						profileShown = true;
						break;
					case 7:
						btnProfil7.setText("P7 - " + entree.getValue().getUsername());
						btnProfil7.setVisibility(View.VISIBLE);
						profileShown = true;
						break;
					case 8:
						btnProfil8.setText("P8 - " + entree.getValue().getUsername());
						btnProfil8.setVisibility(View.VISIBLE);
						profileShown = true;
						break;
				}
			} else {
				// Only the first empty slot in the map's iteration order is kept; later empty
				// slots do not replace it.
				if (placeEmpty.equals("")) {
					empty = true;
					placeEmpty = entree.getKey();
				}
			}
		}

		// The message is shown only when at least one slot button was labelled.
		if (profileShown) {
			TextView tv = (TextView) findViewById(R.id.tvMessage1);
			tv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// GOOGLE ANALYTICS
		gacApplication.onOutScreen("Scale700 pairing: select profil");
		// GOOGLE ANALYTICS END
	}

	@Override
	protected void onConnected() {
	}

	@Override
	protected void onConnecting() {
	}

	@Override
	protected void onConnect() {
	}

	@Override
	protected void onDisconnect() {
		// A lost connection on this screen is reported through showDeviceConnectProblem; the other
		// connection callbacks here do nothing.
		showDeviceConnectProblem();
	}

	@Override
	protected void onError(int code, String msg) {
	}

	@Override
	protected void onReady() {
	}

	private final View.OnClickListener uiClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			// Each slot button maps to a fixed two-digit id, "01" to "08".
			if (view == btnProfil1)
				putUserName("01");
			else if (view == btnProfil2)
				putUserName("02");
			else if (view == btnProfil3)
				putUserName("03");
			else if (view == btnProfil4)
				putUserName("04");
			else if (view == btnProfil5)
				putUserName("05");
			else if (view == btnProfil6)
				putUserName("06");
			else if (view == btnProfil7)
				putUserName("07");
			else if (view == btnProfil8)
				putUserName("08");
			else if (view == btnCreateProfil) {
				// With no free slot the user is sent to DeleteProfilActivity and this screen
				// finishes; otherwise the free slot's map key found in onResume is used as the id.
				if (!empty) {
					startActivity(new Intent(ListProfilActivity.this, DeleteProfilActivity.class));
					finish();
				} else {
					putUserName(placeEmpty);
				}
			}
		}
	};

	/**
	 * Records the chosen slot in preferences and on the user and saves the user. It then starts
	 * HelpAppairageStep5Activity with the id under PROFIL and finishes, so back does not return
	 * here.
	 */
	private void putUserName(String id) {
		// save profil in preferences :
		PreferenceManager.getInstance().saveOnScaleProfilUser(id);
		mUser.setProfil(id);
		saveUserInformation(mUser);
		Intent intent = new Intent(ListProfilActivity.this, HelpAppairageStep5Activity.class);
		intent.putExtra(PROFIL, id);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, the last device is removed and the connection closed
		// before this screen hands off to SelectProductActivity.
		super.onBackPressed();
		removeLastDevice();
		disconnect(null);
		Intent intent = new Intent(this, SelectProductActivity.class);
		startActivity(intent);
		finish();
	}
}
