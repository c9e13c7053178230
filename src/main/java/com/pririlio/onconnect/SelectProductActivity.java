package com.pririlio.onconnect;

import android.os.Bundle;
import android.view.View;

import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.pref.PreferenceManager;

/**
 * Product chooser (drawer entry "Preferency", home "add a product", and the screen the scale
 * pairing falls back to when abandoned): the ONmove watch or the Scale 700, each starting the
 * pairing of a new device. Choosing a type already paired first asks to replace it.
 */
public class SelectProductActivity extends PairingActivity {

	public static final String KEY_ID = "SelectProductActivity";

	private AnalyticsApplication gacApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_select_product);

		gacApplication = (AnalyticsApplication) getApplication();
		gacApplication.getDefaultTracker();

		findViewById(R.id.btSelectOnMove200).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectProduct(OnMove200.ONMOVE200_TYPE);
			}
		});
		findViewById(R.id.btSelectOnScale700).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectProduct(OnScale700.ONSCALE700_TYPE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		gacApplication.onInScreen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		gacApplication.onOutScreen(AnalyticsApplication.PAGE_NAME_ADD_PRODUCT);
	}

	@Override
	protected String getId() {
		return KEY_ID;
	}

	private void selectProduct(final int deviceType) {
		// A null last device means no product of this type is paired yet, so pairing starts at
		// once. Otherwise the user first confirms replacing it.
		if (PreferenceManager.getInstance().getLastDevice(deviceType) == null) {
			launchNewProduct(deviceType);
		} else {
			final PririlioAlertDialog dialog = new PririlioAlertDialog(this);
			dialog.showDetectNewProduct(deviceType, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					launchNewProduct(deviceType);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel only closes the dialog; the paired device stays as it is.
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Starts the new-device pairing: the instructions, then the search. A new watch then opens
	 * the list of its sessions (next screen 8), as a first transfer from home does; a new scale
	 * goes through its welcome note and steps to the choice of a profile (next screen 2).
	 */
	private void launchNewProduct(int deviceType) {
		if (deviceType == OnMove200.ONMOVE200_TYPE) {
			// The watch and the scale differ only in name, broadcast, type, connection name and
			// next screen (8 or 2). The three flags are the same for both.
			launchAppairage("ONmove", OnMove200.ONMOVE200_BROADCAST, OnMove200.ONMOVE200_TYPE, "BLE", "BLE_V3", 8, true, true, true);
		} else {
			launchAppairage("Scale 700", OnScale700.ONSCALE700_BROADCAST, OnScale700.ONSCALE700_TYPE, "BLE", "BLE_OnScale700", 2, true, true, true);
		}
	}
}
