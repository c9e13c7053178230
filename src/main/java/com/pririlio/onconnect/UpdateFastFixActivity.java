/*
 * Downloads the fast-fix file from the EPO URL in the API config and copies it onto the connected
 * device, showing a progress bar, a percentage and an estimated remaining time. The first resume
 * checks the device firmware version: 252 or higher starts the download on a background task, and
 * anything lower opens the error screen and disconnects. When the download ends, the copy starts
 * on the main thread, and the device listener reports progress, cancellation or completion.
 * Completion records the update date, shows a success growl and goes home. A device cancel or a
 * disconnect shows one error dialog that offers home or pairing an ONmove 200 again.
 */
package com.pririlio.onconnect;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.dialog.PririlioGrowls;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ui.UIUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * This activity downloads the fast fix file and copies it on the device
 * 
 * @see Activity
 *
 */
public class UpdateFastFixActivity extends ConnectedActivity {

	// Constants
	public static final int TIMEOUT_UPDATE_SECONDS = 1000;
	private final Context mThis = this;
	// data
	private OnConnectAPI.Config mApiConf;
	// data - upload
	private boolean endUploadFileServer = false;

	// UI
	private final View.OnClickListener btAnnulerOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel leaves for the home screen at any step.
			goHomeScreen();
		}

	};
	// UI
	private ProgressBar progressBarUpdate;
	private TextView tvPercentProgress;
	private TextView tvEstimateTime;
	private TextView tvDescRechProduct;
	private TextView tvTitle;
	private Button btAnnuler;

	/**
	 * Number of steps the progress bar counts: 1 while downloading, then the file length in
	 * 16-byte blocks; percentage and remaining time are computed against it.
	 */
	private double mMaxValue = 0;
	/**
	 * Filled by the download task and read by the copy step.
	 */
	private byte[] mFileData;

	/**
	 * Start time of the copy, used by setUploadProgress to project the remaining time.
	 */
	private long dateBegin;
	/**
	 * Makes onOperationCancel report only the first cancel; onDisconnect also sets it before
	 * cancelling, so a cancel callback that follows is ignored.
	 */
	private boolean operationCancelled = false;
	// Set once the download starts, so a later resume goes on with the running update.
	private boolean updateStarted = false;

	// listener of the copy on the device
	private final IGActivityDevice.IUpdateFastFixListener updateFastFixListener = new IGActivityDevice.IUpdateFastFixListener() {

		@Override
		public void onUpdateProgress(int pos) {
			setUploadProgress(pos);
		}

		@Override
		public void onOperationCancel() {
			if (!operationCancelled) {
				displayFastFixUpdateError();
				operationCancelled = true;
			}
		}

		@Override
		public void onFinishUpdate() {
			stepFourEndUpdateFastFix();
		}
	};
	/**
	 * Set once the error dialog is shown, so any later cancel or disconnect opens no second dialog
	 * on this screen.
	 */
	private boolean dialogError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_update_fast_fix);

		// When getConfig throws IllegalArgumentException, the config is first initialised with the
		// application mode and then read again.
		try {
			mApiConf = OnConnectAPI.getConfig();
		} catch (IllegalArgumentException e) {
			OnConnectAPI.initConfig(ONConnectApplication.mode);
			mApiConf = OnConnectAPI.getConfig();
		}

		tvDescRechProduct = (TextView) findViewById(R.id.tvDescRechProduct);
		tvTitle = (TextView) findViewById(R.id.tv_info_box);

		// Both texts take the ONmove 200 product name as their argument.
		tvDescRechProduct.setText(getString(R.string.FastFixAnimationText, getString(R.string.ProductSelectionOnMove200Title)));
		tvTitle.setText(getString(R.string.AppairingSubtitle, getString(R.string.ProductSelectionOnMove200Title)));

		btAnnuler = (Button) findViewById(R.id.lnkAnnuler);
		btAnnuler.setOnClickListener(btAnnulerOnClick);

		tvEstimateTime = (TextView) findViewById(R.id.tvEstimateTime);
		tvPercentProgress = (TextView) findViewById(R.id.tvPercentProgress);
		progressBarUpdate = (ProgressBar) findViewById(R.id.progressBarUpdate);

	}


	@Override
	protected void onResume() {
		super.onResume();

		// Preferences are loaded here because stepFourEndUpdateFastFix writes the update date
		// through the same PreferenceManager.
		PreferenceManager.getInstance().load(this);
		mDevice = ((ONConnectApplication) this.getApplication()).getCurrentDevice();
		// Registers the screen's device listener, so connection events, and above all
		// onDisconnect, reach this screen while the update runs.
		mDevice.getConnection().setDeviceListener(mDeviceListener);

		mDeviceInfo = ((ONConnectApplication) this.getApplication()).getCurrentDeviceInfo();

		// Fast fix runs only for firmware version 252 or higher; older devices go to the error
		// screen and get disconnected. The update starts on the first resume only.
		int version = Integer.parseInt(mDeviceInfo.getFirmwareVersion());
		if (version >= 252) {
			// first step
			if (!updateStarted) {
				updateStarted = true;
				stepOneGetFileOnServer();
			}
		} else {
			// show error screen + finish
			Intent intent = new Intent(this, UpdateFastFixActivityError.class);
			startActivity(intent);
			// Disconnects before leaving, since a device this old cannot take the fast fix.
			disconnect(null);
			finish();

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Goes home after the default back handling.
		goHomeScreen();
	}

	/**
	 * Only a disconnect matters on this screen; the other connection callbacks are left empty.
	 */
	@Override
	protected void onConnecting() {

	}

	@Override
	protected void onConnected() {

	}

	@Override
	protected void onConnect() {
	}

	@Override
	protected void onDisconnect() {
		// The flag is set before cancelOperation, so an onOperationCancel caused by that call does
		// not report the failure a second time.
		operationCancelled = true;
		if (mDevice != null) {
			mDevice.getProtocol().cancelOperation();
		}
		displayFastFixUpdateError();
	}

	@Override
	protected void onReady() {

	}

	@Override
	protected void onError(int codeError, String messageError) {

	}

	/**
	 * step One, get file of http
	 * */
	private void stepOneGetFileOnServer() {
		Log.d("Step 1 - Getting file on server");
		operationCancelled = false;
		// During the download the bar has a single step, so the first estimate is one second.
		setMax(1);

		setUploadProgress(0);

		// Reset so that a failed download leaves it false and the copy step shows the error.
		endUploadFileServer = false;
		new GetFileOnServerTask().execute();

	}

	/**
	 * step three, copy the downloaded file on the device
	 * */
	private void stepThreeCopyFileOnDevice() {
		if (endUploadFileServer) {
			// Length in 16-byte blocks, rounded up: for example a 100-byte file gives ceil(6.25) =
			// 7, and the positions reported by the listener are measured against that maximum.
			double nbPassage = Math.ceil(mFileData.length / 16.0);
			setMax(nbPassage);
			setUploadProgress(0);
			// Taken just before the copy starts, so the download time is not counted in the
			// estimate.
			dateBegin = System.currentTimeMillis();
			mDevice.updateFastFix(updateFastFixListener, mFileData);
		} else {
			displayFastFixUpdateError();
		}
	}

	public void setMax(double numberMax) {
		mMaxValue = numberMax;
		tvPercentProgress.setText(0 + "%");
		// Initial estimate of one second per step: 7 steps give 7000 ms, and dividing by 1000
		// passes 7 seconds to adjustTime.
		double timeEstimate = mMaxValue * 1000;
		tvEstimateTime.setText(getString(R.string.FastFixEstimateText, UIUtils.adjustTime((int) timeEstimate / 1000)));
		progressBarUpdate.setMax((int) mMaxValue);
	}

	public void setUploadProgress(double progress) {

		progressBarUpdate.setProgress((int) progress);
		if (progress > 0) {
			// Truncated percentage: step 3 of 7 gives (int) 42.86 = 42%.
			int pourcentage = (int) (progress / mMaxValue * 100);
			tvPercentProgress.setText(pourcentage + "%");

			int datasLeft = (int) (mMaxValue - progress);
			long millis = System.currentTimeMillis() - dateBegin;
			long timeEstimate = 0;
			if (progress > 0) {
				// Scales the elapsed time by the steps left per step done: 3 of 7 done after 1500
				// ms leaves 4, so 1500 * 4 / 3 = 2000 ms, which is shown as 2 seconds.
				timeEstimate = (long) Math.ceil((millis * datasLeft) / progress);
			}
			tvEstimateTime.setText(getString(R.string.FastFixEstimateText, UIUtils.adjustTime(timeEstimate / 1000)));

		} else {
			tvPercentProgress.setText("0%");
		}

	}

	/**
	 * step four, called when the file copy ends
	 * */
	private void stepFourEndUpdateFastFix() {
		// Detaches the listener first, so a disconnect after success no longer reaches
		// onDisconnect and shows no error.
		mDevice.getConnection().setDeviceListener(null);
		PreferenceManager.getInstance().setDateLastUpdateFastFix(new Date());

		// Show growl and finish
		PririlioGrowls growls = new PririlioGrowls(this);
		growls.setOnGrowlDismissListener(new PririlioGrowls.OnGrowlDismissListener() {
			@Override
			public void OnGrowlDismiss() {
				// The growl closes itself on a scheduler thread; the disconnect needs this one.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						goHomeScreen();
					}
				});
			}
		});
		// The dismiss listener set above takes the user home once the growl closes.
		growls.showGrowlFastFixUpdateSuccess(true);
	}

	/**
	 * display fastfix update error
	 */
	private void displayFastFixUpdateError() {
		if (!dialogError) {
			final PririlioAlertDialog errorDialog = new PririlioAlertDialog(this);

			// Close the dialog and go home.
			final View.OnClickListener listenerCancel = new View.OnClickListener() {
				public void onClick(View v) {
					errorDialog.dismiss();
					goHomeScreen();
				}
			};

			// Close the dialog and reopen pairing for an ONmove 200 over BLE with the V3 protocol,
			// then disconnect and finish this screen.
			final View.OnClickListener listenerNext = new View.OnClickListener() {
				public void onClick(View v) {
					errorDialog.dismiss();
					// Change product

					Intent intent = new Intent(UpdateFastFixActivity.this, PairingProductActivity.class);
					intent.putExtra("PARAM_FIND_NEW_DEVICE_BL", false);
					intent.putExtra("PARAM_FIND_DEVICE_TYPE", OnMove200.ONMOVE200_TYPE);
					intent.putExtra("PARAM_FIND_DEVICE_PROTOCOL", "BLE_V3");
					intent.putExtra("PARAM_FIND_DEVICE_CONN", "BLE");
					intent.putExtra("PARAM_FIND_DEVICE_NAME", "ONmove");
					intent.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) OnMove200.ONMOVE200_BROADCAST);

					intent.putExtra("PARAM_NEXT_SCREEN", 1);
					startActivity(intent);
					disconnect(null);
					finish();

				}
			};
			errorDialog.showFastFixUpdateError(listenerNext, listenerCancel);
			dialogError = true;
		}

	}

	/*********************************************************
	 * TASK
	 *********************************************************/
	/**
	 * Task get file on the server
	 *
	 */
	private class GetFileOnServerTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Kept as a field of the task and closed only after the read loop finishes.
		 */
		BufferedInputStream bis = null;

		@Override
		protected Void doInBackground(Void... voids) {

			try {
				// The download URL comes from the API config set in onCreate.
				URL urlFile = new URL(mApiConf.getEpoUrl());
				bis = new BufferedInputStream(urlFile.openStream());
				// The file is read in blocks of up to 1024 bytes into a growing in-memory buffer;
				// the loop ends when read returns -1 at end of stream.
				byte[] buffer = new byte[1024];

				int len;
				ByteArrayOutputStream file = new ByteArrayOutputStream();

				// The file is binary: its bytes are kept as they come.
				while ((len = bis.read(buffer)) > 0) {
					file.write(buffer, 0, len);
				}
				bis.close();
				mFileData = file.toByteArray();
				// Set only after mFileData holds the whole file, so the copy step never starts
				// from a partial download.
				endUploadFileServer = true;
			} catch (IOException e) {
				// This runs on the background thread: onPostExecute then calls
				// stepThreeCopyFileOnDevice, which reports the error because endUploadFileServer
				// is still false.
				Log.e(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			Log.d("Step 1 - End getting file on server");
			// onPostExecute runs on the main thread, so the copy step can update the views
			// directly.
			stepThreeCopyFileOnDevice();
		}
	}

}
