/*
 * Base for activities that drive a connected device: it forwards connection events to abstract
 * hooks and offers three ways to leave the device, a plain disconnect, a go-home sequence and a
 * connection-problem dialog. onCreate puts into the static mDeviceListener a listener that calls
 * the six abstract hooks, and onStop detaches the listener from the device's connection. The
 * device and that listener are static, so all instances share them. Type, name and device info
 * belong to each instance and must be set before showDeviceConnectProblem runs.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.SystemUtil;

import java.util.ArrayList;

public abstract class ConnectedActivity extends BaseActivity {
	
	protected static String TAG = ConnectedActivity.class.toString();

	/**
	 * Static, so every ConnectedActivity instance sees the same device. goHomeScreen and the
	 * dialog's cancel action use it without a null check.
	 */
	protected static IGActivityDevice mDevice;
	protected String mConnectivityName;
	protected String mProtocolName;
	protected GDeviceInfo mDeviceInfo;
	protected int mType;
	protected String mName;
	protected boolean isNewDevice;
	/**
	 * Replaced in each onCreate, so it forwards events to the most recently created instance.
	 */
	protected static IConnectivity.IDeviceListener mDeviceListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDeviceListener = new IConnectivity.IDeviceListener() {
			@Override
			public void onError(int type, String message) {
				ConnectedActivity.this.onError(type, message);
			}

			@Override
			public void onReady() {
				ConnectedActivity.this.onReady();
			}

			@Override
			public void onDisconnect() {
				// Annule l'opération en cours avant de notifier la déconnexion.
				if (mDevice != null) {
					// The running operation is cancelled before onDisconnect so subclasses never
					// see a disconnect while an operation is still active.
					mDevice.getProtocol().cancelOperation();
				}
				ConnectedActivity.this.onDisconnect();
			}

			@Override
			public void onConnecting() {
				ConnectedActivity.this.onConnecting();
			}

			@Override
			public void onConnect() {
                Log.d("TAG", "SCALE GENERAL ConnectedActivity onConnect");
				ConnectedActivity.this.onConnect();
			}

			@Override
			public void onConnected() {
                Log.d("TAG", "SCALE GENERAL ConnectedActivity onConnected");
				ConnectedActivity.this.onConnected();
			}
		};
	}
	
	protected abstract void onError(int type, String message);
	protected abstract void onReady();
	protected abstract void onDisconnect();
	protected abstract void onConnect();
	protected abstract void onConnected();
	protected abstract void onConnecting();
	
	@Override
	public void onStop() {
		try {
			if (mDevice != null) {
				// The listener is detached on stop; any exception from the connection is logged,
				// and the stop goes on.
				mDevice.getConnection().setDeviceListener(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
		super.onStop();
	}
		
	/****************** GO HOME ************************/
	protected final IConnectivity.IDeviceListener mDeviceGoHomeListener = new IConnectivity.IDeviceListener() {
		
		@Override
		public void onReady() {
			Log.e(TAG, "onReady");
		}
		
		@Override
		public void onError(int errorCode, String errorMessage) {			
			Log.e(TAG, "onError type=" + errorCode + " mess=" + errorMessage);
		}
		
		@Override
		public void onDisconnect() {
			Log.e(TAG, "onDisconnect");			
			// On disconnect it releases the device with no listener. It then opens the device
			// chooser for OnScale700 if one is remembered, otherwise HomeActivity, and finishes;
			// every other event is only logged.
			disconnect(null);
			Intent i;
			if(PreferenceManager.getInstance().getLastDevice(OnScale700.ONSCALE700_TYPE) != null){
				i = new Intent(ConnectedActivity.this, HomeChoiceDeviceActivity.class);
				i.putExtra("PARAM_FIND_DEVICE_TYPE", OnScale700.ONSCALE700_TYPE);
			}else{
				i = new Intent(ConnectedActivity.this, HomeActivity.class);
			}
			startActivity(i);
			finish();
		}
		
		@Override
		public void onConnecting() {
			Log.e(TAG, "onConnecting");
		}
		
		@Override
		public void onConnected() {
			Log.e(TAG, "onConnected");
		}
		
		@Override
		public void onConnect() {
			Log.e(TAG, "onConnect");
		}
	};
	
	/**
	 * Makes goHomeScreen disconnect at most once per instance.
	 */
	private boolean goHome = false;

    /**
     * When true, removeLastDevice clears the remembered device of type mType; it is false by
     * default, so nothing is cleared.
     */
    protected boolean removeDeviceOnError = false;

	protected void goHomeScreen() {
		// On ne déconnecte qu'une fois le device.
		if (!goHome) {
			goHome = true;
			// The connection is released once the go-home listener has heard the disconnect
			// (disconnect(...) would release it at once, and the listener would hear nothing).
			mDevice.getConnection().setDeviceListener(mDeviceGoHomeListener);
			// The running operation is cancelled before the disconnect, and the remembered device
			// is dropped right away without waiting for the disconnect event.
			mDevice.getProtocol().cancelOperation();
			mDevice.disconnect();
			removeLastDevice();
		}
	}
	
	/**
	 * Full release: sets the given listener (null for none), cancels the operation, disconnects
	 * and unregisters the connection broadcasts. Any exception, including one from a null mDevice,
	 * is only logged.
	 */
	protected void disconnect(IConnectivity.IDeviceListener deviceListener) {
		try {
			mDevice.getConnection().setDeviceListener(deviceListener);
			mDevice.getProtocol().cancelOperation();
			mDevice.disconnect();
			mDevice.getConnection().unregisterBroadcast(true);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	protected void showDeviceConnectProblem() {
		PreferenceManager.getInstance();
		
		// The remembered device is dropped (only if removeDeviceOnError) and the device released
		// before the dialog is shown.
		removeLastDevice();
		
		disconnect(null);		
		final PririlioAlertDialog dialogError = new PririlioAlertDialog(this);
		
		View.OnClickListener onClickActionButton = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogError.dismiss();
				// The retry action reopens pairing for the current type. OnMove200 goes to
				// PairingProductActivity with BLE_V3 and mNextScreen; OnScale700 goes to the
				// pairing help in first-scan mode with next screen 2.
				Intent i = null;
				if (mType == OnMove200.ONMOVE200_TYPE) {
					i = new Intent(ConnectedActivity.this, PairingProductActivity.class);	
					i.putExtra("PARAM_FIND_NEW_DEVICE_BL", isNewDevice);
					i.putExtra("PARAM_FIND_DEVICE_TYPE", mType);
					i.putExtra("PARAM_FIND_DEVICE_PROTOCOL", "BLE_V3");
					i.putExtra("PARAM_FIND_DEVICE_CONN", "BLE");
					i.putExtra("PARAM_FIND_DEVICE_NAME", "ONmove");
					i.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) OnMove200.ONMOVE200_BROADCAST);
					i.putExtra("PARAM_NEXT_SCREEN", mNextScreen);
				}else if(mType == OnScale700.ONSCALE700_TYPE){
                    i = new Intent(ConnectedActivity.this, HelpAppairageStep1Activity.class);
                    i.putExtra("PARAM_FIND_DEVICE_TYPE", mType);
					i.putExtra("PARAM_FIND_DEVICE_PROTOCOL", "BLE_OnScale700");
                    i.putExtra("PARAM_FIND_DEVICE_CONN", "BLE");
                    i.putExtra("PARAM_FIND_DEVICE_NAME", "Scale 700");
                    i.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) OnScale700.ONSCALE700_BROADCAST);
                    i.putExtra("PARAM_NEXT_SCREEN", 2);
					i.putExtra("PARAM_MODE_SCREEN", HelpAppairageActivity.MODE_FIRST_SCAN);
                }
				startActivity(i);
				finish();
			}
		};
		
		View.OnClickListener onClickNegativeButton = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogError.dismiss();
				// While still connected, cancel goes through goHomeScreen, and the go-home
				// listener navigates once the disconnect arrives; otherwise it navigates at once
				// using the same choice as that listener.
				if (mDevice.isConnected()) {
					goHomeScreen();
				} else {
					Intent i;
					if(PreferenceManager.getInstance().getLastDevice(OnScale700.ONSCALE700_TYPE) != null){
						i = new Intent(ConnectedActivity.this, HomeChoiceDeviceActivity.class);
						i.putExtra("PARAM_FIND_DEVICE_TYPE", OnScale700.ONSCALE700_TYPE);
					}else{
						i = new Intent(ConnectedActivity.this, HomeActivity.class);
					}
					startActivity(i);
					finish();
				}
			}
		};

		// mDeviceInfo must be set; the dialog shows its device name next to SystemUtil's device
		// type for this context.
		dialogError.showConnectProblem(mDeviceInfo.getDeviceName(), SystemUtil.getDeviceType(this), onClickActionButton, onClickNegativeButton);
	}
	
	/**
	 * Sent as PARAM_NEXT_SCREEN only on the OnMove200 retry path; 0 unless a subclass changes it.
	 */
	protected int mNextScreen = 0;

    protected void removeLastDevice() {
        if (removeDeviceOnError) {
            PreferenceManager.getInstance().clearLastDevice(mType);
        }
    }
}
