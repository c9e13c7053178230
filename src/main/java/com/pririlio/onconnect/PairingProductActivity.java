/*
 * Finds, connects and sets up a Bluetooth device of one of two types (ONmove or Scale700),
 * registers it with the web service and opens the next screen. onResume builds mDevice and starts
 * the connection. onReady then reconnects to a saved device or scans for one, and the scan
 * listener hands a match to connect(), which arms a timeout. onConnected routes by type. ONmove
 * runs initialise, settings, firmware lookup, device check, registration and the activity list.
 * The scale runs initialise, user measures and profile. Both end in nextScreen, which dismisses
 * the success growl; the dismissal opens the follow-up activity chosen by mNextScreen. The static
 * PAIRING_IN_PROGRESS flag and the static handlers are shared across instances.
 */
package com.pririlio.onconnect;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririlio.onconnect.api.GProfil;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.model.Firmware;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.connectivity.ble.BluetoothLeService;
import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.linkdata.AuthentificationAsyncTask;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.linkdata.devices.GetDeviceUserAsyncTask;
import com.pririlio.onconnect.api.linkdata.devices.PutCreateDeviceAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.GetUserMeasuresAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.GetUserProfileAsyncTask;
import com.pririlio.onconnect.api.linkdata.reference.GetReferenceFirmwaresAsyncTask;
import com.pririlio.onconnect.api.utils.DataUtils;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.ParserUtils;
import com.pririlio.onconnect.api.utils.ServiceTools;
import com.pririlio.onconnect.api.utils.WebServiceUtils;
import com.pririlio.onconnect.application.ActivityManager;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.OnScale700Manager;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.dialog.PririlioGrowls;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.service.PairingOnScaleService;
import com.pririlio.onconnect.service.SynchronizeOnScaleService;
import com.pririlio.onconnect.utils.SystemUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PairingProductActivity extends ConnectedActivity{

	/**
	 * Timeouts in milliseconds. Scanning and connecting wait 20 s when a device of this type is
	 * already saved in preferences, and 30 s when none is saved (see launchScanDevice and
	 * connect).
	 */
	public static final long SCAN_PERIOD = 20000;
	public static final long SCAN_PERIOD_NEW_DEVICE = 30000;
	public static final long CONNECT_PERIOD = 20000;
	public static final long CONNECT_PERIOD_NEW_DEVICE = 30000;
	/**
	 * Static, so each scan or connect replaces the previous handler. onBackPressed and
	 * cancelOperation drop all their pending callbacks.
	 */
	public static Handler handlerScan;
	public static Handler handlerConnect;
	private TextView tvTitle, tvDescRechProduct;
	/**
	 * Stay empty until connectSuccessOnMove200 copies the serial and firmware version from the
	 * saved info before initialisation. onGetSettings compares against them; while either is
	 * empty, the firmware lookup always runs.
	 */
	private String oldSerialNumber = "";
	private String oldFirmwareVersion = "";
	private List<Firmware> mFirmwares;
	private PririlioGrowls growls;
	private static final String TAG = PairingProductActivity.class.toString();
	/**
	 * Read from PARAM_NEW_DEVICE. It only picks the analytics screen names in onPause and is
	 * forwarded to ProductNotFoundActivity.
	 */
	private boolean isRealNewDevice;
	public static String PARAM_NEW_DEVICE = "IS_REALLY_A_NEW_DEVICE";
	private static final int REQUEST_ENABLE_BT = 1;
	private AnalyticsApplication gacApplication;
	/**
	 * Set true by searchDevice. It is cleared by nextScreen, showProductNotFound, cancelOperation,
	 * onBackPressed and the device-busy dialog. While it is false, executeNextAction does nothing,
	 * and onCreate cancels an operation a previous instance left flagged.
	 */
	public static boolean PAIRING_IN_PROGRESS = false;
	/**
	 * Liste des broadcast possible du device à rechercher
	 */
	private List<String> mBroadcast;
	private Button btAnnuler;
	/**
	 * From PARAM_NEXT_SCREEN, 0 if absent. It picks the activity opened when the growl is
	 * dismissed (1, 2, 3, 4, 8 or 10) and the mode sent to ProductNotFoundActivity. At 10 it makes
	 * back run the default handling twice. The scale path sets it to 3 when every profile is
	 * taken.
	 */
	private int mNextScreen = 0;
	/**
	 * Set by back press and by the first disconnect after connection. While true, it blocks the
	 * scan-timeout screen, the connect after a scan and the activity listing. onResume,
	 * launchNewPairing and onDeviceBusy reset it.
	 */
	private boolean mIsCanceled = false;
	/**
	 * Reset at each scan start and set by the first accepted broadcast, so later matches in the
	 * same scan are ignored.
	 */
	private boolean mProductFound = false;
	private PreferenceManager pref;
	private GUser mUser;

	/**
	 * Filled by getActivityList, cleared before each listing and handed to ActivityManager when
	 * the listing ends.
	 */
	private final List<GActivity> mListHeader = new ArrayList<GActivity>();

	private final View.OnClickListener btAnnulerOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * Posted on handlerScan for the scan period and removed by scanDeviceSuccess. It only acts if
	 * nothing was accepted and the user has not cancelled. In that case both known types
	 * disconnect and show the product-not-found screen, while any other type just disconnects.
	 */
	private final Runnable mScanTimeout = new Runnable() {

		@Override
		public void run() {
			Log.d("Scan device finish");

			if (!mProductFound && !mIsCanceled) {
				disconnect(null);
				switch (mType) {
				case OnMove200.ONMOVE200_TYPE:
					showProductNotFound();
					break;
				case OnScale700.ONSCALE700_TYPE:
					showProductNotFound();
					break;
				default:
					break;
				}

			}
		}
	};

	private long startTime;
	private final IConnectivity.IScanDeviceListener mScanListener = new IConnectivity.IScanDeviceListener() {

		@Override
		public void onError(int errorCode, String mess) {
			Log.e("Scan device onError ("+errorCode+") mess="+mess);
		}

		@Override
		public void onDeviceFound(String broadcastId, String macAddress, String name) {
			Log.d("New device found : broadcastId=" + broadcastId + " macAddress=" + macAddress);
			Log.d("Wanted device name=" + mBroadcast.get(0));
			// The scale accepts a broadcast id that contains one of the wanted strings, only in
			// new-device mode and only when the id starts with "1". For example, with wanted "X",
			// "1X5" is accepted and "2X5" is rejected. Other types need an exact match with an
			// entry of mBroadcast.
			switch (mType) {
			case OnScale700.ONSCALE700_TYPE:
				if (broadcastId != null && analyzeBroadcastId(broadcastId) && !mProductFound) {
					if (isNewDevice) {
						if(broadcastId.startsWith("1")){
							mProductFound = true;
							// The name from the intent (mName), not the advertised name, becomes
							// the device name.
							scanDeviceSuccess(mName, macAddress);
						}else{
							Log.d("Bad product found");
						}
					} else {
						Log.d("Bad product found");
					}
				} else {
					Log.d("Bad product found");
				}
				break;

			default:
				if (broadcastId != null && mBroadcast.contains(broadcastId) && !mProductFound) {
					Log.d("Product found");
					mProductFound = true;

					scanDeviceSuccess(mName, macAddress);
				} else {
					Log.d("Bad product found");
				}
				break;
			}
		}

		@Override
		public void onFinishScan() {
		}
	};

	/**
	 * Reports ERR_CONNECT_TIMEOUT through mDeviceListener, the listener handed to the connection
	 * in searchDevice. This is the path by which onError handles a connection that never
	 * completes.
	 */
	private final Runnable mConnectTimeout = new Runnable() {

		@Override
		public void run() {
			mDeviceListener.onError(IConnectivity.IDeviceListener.ERR_CONNECT_TIMEOUT, "Connect timeout");

		}
	};

	/**
	 * Listener: success return for method <code>getSettings</code>
	 */
	private final IGActivityDevice.IGetSettingsListener mSettingsListener = new IGActivityDevice.IGetSettingsListener() {

		// Saves the device first, so the preferences hold the freshly read info even if later web
		// calls fail.
		@Override
		public void onGetSettings() {
			pref.saveLastDevice(mType, mDeviceInfo);
			((ONConnectApplication) getApplication()).setCurrentDeviceInfo(mDeviceInfo);			
			boolean isChangeFirmware = false;
			// isChangeFirmware stays false only when both old values are non-empty, the model id
			// and firmware version id are non-empty, and the serial and firmware version are
			// unchanged. For example, old "A"/"1.0" and now "A"/"1.0" skip the firmware lookup,
			// while "A"/"1.1" runs it.
			if (!"".equals(oldSerialNumber) && !"".equals(oldFirmwareVersion)) {
				if (!"".equals(mDeviceInfo.getModelId()) && !"".equals(mDeviceInfo.getFirmwareVersionId())) {
					if (!oldSerialNumber.equals(mDeviceInfo.getSerialNumber()) || !oldFirmwareVersion.equals(mDeviceInfo.getFirmwareVersion())) {
						isChangeFirmware = true;
					}else
						isChangeFirmware = false;
				}else
					isChangeFirmware = true;
			}else
				isChangeFirmware = true;

			//appel au méthode de multi firmware
			showConnectionSucceededGrowl();
			// A new device always runs the firmware lookup. A known device runs it only when
			// something changed, otherwise it goes straight to executeNextAction.
			if(isNewDevice) getReferenceSettings();
			else{
			 if(isChangeFirmware)	getReferenceSettings();
			 else executeNextAction();
			}
		}

		@Override
		public void onOperationCancel() {
			disconnect(mDeviceConnectedListener);
		}

		// Marks the device busy for ParserUtils and stops the connect timeout so it cannot also
		// fire. It then shows a dialog and disconnects right away, leaving the dialog's buttons to
		// decide where to go.
		@Override
		public void onDeviceBusy() {
			ParserUtils.isDeviceBusy = true;
			mIsCanceled = false;
			handlerConnect.removeCallbacks(mConnectTimeout);
			final PririlioAlertDialog dialogError = new PririlioAlertDialog(PairingProductActivity.this);
			dialogError.showDeviceBusyProblem(mDeviceInfo.getDeviceName(), SystemUtil.getDeviceType(PairingProductActivity.this), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogError.dismiss();
					finish();
					// Sends the user to the ONmove help screen in first-scan mode with next screen
					// 8, whatever mType is.
					Intent newDevicePairingIntent = new Intent(PairingProductActivity.this, HelpAppairageActivity.class);
					newDevicePairingIntent.putExtra("PARAM_FIND_DEVICE_TYPE", OnMove200.ONMOVE200_TYPE);
					newDevicePairingIntent.putExtra("PARAM_FIND_DEVICE_PROTOCOL", "BLE_V3");
					newDevicePairingIntent.putExtra("PARAM_FIND_DEVICE_CONN", "BLE");
					newDevicePairingIntent.putExtra("PARAM_FIND_DEVICE_NAME", "ONmove");
					newDevicePairingIntent.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST",(ArrayList<String>)OnMove200.ONMOVE200_BROADCAST);
					newDevicePairingIntent.putExtra("PARAM_NEXT_SCREEN", 8);
					newDevicePairingIntent.putExtra("PARAM_MODE_SCREEN", HelpAppairageActivity.MODE_FIRST_SCAN);
					PAIRING_IN_PROGRESS = false;
					startActivity(newDevicePairingIntent);
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogError.dismiss();
					if (mDevice.isConnected()) {
						goHomeScreen();
					} else {
						finish();
					}					
				}
			});
			disconnect(null);
		}
	};
	/**
	 * Keeps the web-service firmware list and looks for the entry whose model id and version equal
	 * the device's. The loop does not stop at a hit, so the last matching entry wins.
	 */
	private final GetReferenceFirmwaresAsyncTask.IGetReferenceFirmwares referenceListener = new GetReferenceFirmwaresAsyncTask.IGetReferenceFirmwares() {

		@Override
		public void onRequestSuccess(List<Firmware> listFirmwares) {

			Log.d(TAG, "LOG : IGetReferenceFirmwares");
			mFirmwares = listFirmwares;
			Firmware matchingFirmware = null;
			StringBuilder firmwaresLog = new StringBuilder();
			for (Firmware firmware : mFirmwares) {
				firmwaresLog.append("\n\n firmware id : ");
				firmwaresLog.append(firmware.getId());
				firmwaresLog.append("\n isLastFirmaware  : ");
				firmwaresLog.append(firmware.getIsLastFirmware());
				firmwaresLog.append("\n ModelId  : ");
				firmwaresLog.append(firmware.getModelId());
				firmwaresLog.append("\n version  : ");
				firmwaresLog.append(firmware.getVersion());

				if (firmware.getVersion() != null
						&& firmware.getModelId() != null
						&& firmware.getModelId().equals(
								mDeviceInfo.getModelId())
						&& firmware.getVersion()
								.equals(mDeviceInfo.getFirmwareVersion())) {
					matchingFirmware = firmware;
				}
			}
			Log.d(TAG, "LOG : list of firmwares : \n" + firmwaresLog.toString());
			// On a match, the firmware id and latest-firmware flag are stored, and the device is
			// checked on the server only if it reported a serial. Without a match, the id is
			// cleared, the flag is set false and registration is skipped.
			if (matchingFirmware != null) {
				mDeviceInfo.setFirmwareVersionId(matchingFirmware.getId());
				mDeviceInfo.setLastFirmware(matchingFirmware.getIsLastFirmware());
				pref.saveLastDevice(mType, mDeviceInfo);
				((ONConnectApplication) getApplication()).setCurrentDeviceInfo(mDeviceInfo);
				if (!mDeviceInfo.getSerialNumber().equals("")) {
					getDeviceUser();
				} else {
					executeNextAction();
				}
			} else {
				mDeviceInfo.setFirmwareVersionId("");
				mDeviceInfo.setLastFirmware(false);
				pref.saveLastDevice(mType, mDeviceInfo);
				((ONConnectApplication) getApplication()).setCurrentDeviceInfo(mDeviceInfo);
				executeNextAction();
			}
		}

		@Override
		public void onRequestError(int errorType, String msg) {
			Log.e(TAG, "onRequestError --> errorType = " + errorType + " --- msg = " + msg);
			// Error type 0 refreshes the user with the saved access token and retries the same
			// request. If the refresh fails, it opens AuthentActivity and finishes. Any other
			// error type carries on without the firmware data. The listeners below repeat this
			// pattern, each retrying its own call.
			if (errorType == 0) {
				WebServiceUtils.getUserInformation(PairingProductActivity.this,
						PreferenceManager.getInstance().getPririlioAccessToken(),
						new AuthentificationAsyncTask.IAuthentListener() {
							@Override
							public void onRequestSuccess(GUser user) {
								mUser = user;
								saveUserInformation(mUser);
								getReferenceSettings();
							}

							@Override
							public void onRequestError(String msg) {
								Intent intent = new Intent(PairingProductActivity.this, AuthentActivity.class);
								startActivity(intent);
								finish();
							}
						});
			} else {
				executeNextAction();
			}
		}
	};
	private final GetDeviceUserAsyncTask.IGetDeviceUserListener getDeviceUserListener = new GetDeviceUserAsyncTask.IGetDeviceUserListener() {

		@Override
		public void onRequestSuccess(List<GetDeviceUserAsyncTask.Device> devices) {
			Log.e("onRequestSuccess --> Device r\u00ef\u00bf\u00bdcup\u00ef\u00bf\u00bdr\u00ef\u00bf\u00bd pour l'utilisateur");
			boolean isSerialExist = false;
			if (devices != null) {
				if (devices.size() == 0) {
					putCreateDevice();
				} else {
					for (GetDeviceUserAsyncTask.Device device : devices) {
						if (device.getModelId() != null && device.getSerial() != null) {
							// The server's model id is compared with getModel() of the device
							// info, while firmware matching above uses getModelId().
							if (device.getModelId().equals(mDeviceInfo.getModel()) && device.getSerial().equals(mDeviceInfo.getSerialNumber())) {
								isSerialExist = true;
							}
						}
					}
					if (!isSerialExist) {
						putCreateDevice();
					} else {
						executeNextAction();
					}
				}
			} else {
				putCreateDevice();
			}
		}

		@Override
		public void onRequestError(int errorType, String msg) {
			Log.e(TAG, "onRequestError --> errorType = " + errorType + " --- msg = " + msg);
			if (errorType == 0) {
				WebServiceUtils.getUserInformation(PairingProductActivity.this,
						PreferenceManager.getInstance().getPririlioAccessToken(),
						new AuthentificationAsyncTask.IAuthentListener() {
							@Override
							public void onRequestSuccess(GUser user) {
								mUser = user;
								saveUserInformation(mUser);
								getDeviceUser();
							}

							@Override
							public void onRequestError(String msg) {
								Intent intent = new Intent(PairingProductActivity.this, AuthentActivity.class);
								startActivity(intent);
								finish();
							}
						});
			} else {
				executeNextAction();
			}
		}
	};
	private final PutCreateDeviceAsyncTask.IPutCreateDeviceListener createDeviceListener = new PutCreateDeviceAsyncTask.IPutCreateDeviceListener() {

		@Override
		public void onRequestSuccess() {
			Log.d("onRequestSuccess --> Device cr\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd pour l'utilisateur");
			executeNextAction();
		}

		@Override
		public void onRequestError(int errorType, String msg) {
			Log.e(TAG, "onRequestError --> errorType = " + errorType + " --- msg = " + msg);
			if (errorType == 0) {
				WebServiceUtils.getUserInformation(PairingProductActivity.this,
						PreferenceManager.getInstance().getPririlioAccessToken(),
						new AuthentificationAsyncTask.IAuthentListener() {
							@Override
							public void onRequestSuccess(GUser user) {
								mUser = user;
								saveUserInformation(mUser);
								putCreateDevice();
							}

							@Override
							public void onRequestError(String msg) {
								Intent intent = new Intent(PairingProductActivity.this, AuthentActivity.class);
								startActivity(intent);
								finish();
							}
						});
			} else {
				executeNextAction();
			}
		}

	};
	private final Handler mHandler = new Handler();

	/**
	 * Posted for 180000 ms (three minutes) when the growl is shown. It disconnects the device
	 * unless the growl dismissal removes it first.
	 */
	private final Runnable waitAck = new Runnable() {
		@Override
		public void run() {
			disconnect(null);
		}
	};

	/**
	 * GDevice listener: event when device is connected
	 */
	private final IConnectivity.IDeviceListener mDeviceConnectedListener = new IConnectivity.IDeviceListener() {

		@Override
		public void onError(int errorCode, String message) {
			Log.e("onError (" + errorCode + "):" + message);
			if (errorCode == IConnectivity.IDeviceListener.ERR_BLUETOOTH_IS_OFF) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else if (errorCode == IConnectivity.IDeviceListener.ERR_CONNECT_TIMEOUT){
				// A timeout after connection retries once as a new device (see launchNewPairing).
				// Other errors show the not-found screen.
				launchNewPairing();
			}else{
				showProductNotFound();
			}
		}

		@Override
		public void onDisconnect() {
			Log.d("onDisconnect");
			// Removes the connect timeout so a stale timeout cannot start a second recovery after
			// the link has dropped.
			handlerConnect.removeCallbacks(mConnectTimeout);

			if(growls != null && growls.isShowing()){
				growls.dismiss();
			}

			// Only the first unrequested disconnect shows the not-found screen. Setting
			// mIsCanceled afterwards also stops the activity listing and the screens that follow.
			if (!mIsCanceled) {
				showProductNotFound();
			}
			mIsCanceled = true;			
		}

		@Override
		public void onConnect() {
			Log.d("onConnect...");
		}

		@Override
		public void onConnected() {
			Log.d("onConnected...");
		}

		@Override
		public void onReady() {
			Log.d("onReady");
		}

		@Override
		public void onConnecting() {
			Log.d("onConnecting...");
		}
	};

	/**
	 * A la fin de la connexion du scale, on récupère des infos dans le WS sur l'iderntification de l'utilisateur
	 */
	private final GetUserMeasuresAsyncTask.IGetUserMeasuresListener getUserMeasuresListener = new GetUserMeasuresAsyncTask.IGetUserMeasuresListener() {

		@Override
		public void onRequestSuccess(List<GetUserMeasuresAsyncTask.Measure> measures) {
			// For each measure whose unit id equals one of four fixed strings, every dated value
			// is parsed as an integer and written to the matching user field. Because the whole
			// map is walked, the value iterated last is the one kept. Unmatched unit ids are
			// ignored, and the profile request always follows.
			PreferenceManager.getInstance();
			for (GetUserMeasuresAsyncTask.Measure measure : measures) {
				if (measure.getUnitid().equals("181")) {
					for (Map.Entry<Date, GetUserMeasuresAsyncTask.Value> entry : measure.getValue().entrySet()) {
						mUser.setWeight(Integer.parseInt(entry.getValue().getValue()));
					}
				}
				if (measure.getUnitid().equals("27")) {
					for (Map.Entry<Date, GetUserMeasuresAsyncTask.Value> entry : measure.getValue().entrySet()) {
						mUser.setHeight(Integer.parseInt(entry.getValue().getValue()));
					}
				}
				if (measure.getUnitid().equals("3")) {
					for (Map.Entry<Date, GetUserMeasuresAsyncTask.Value> entry : measure.getValue().entrySet()) {
						mUser.setHr_max(Integer.parseInt(entry.getValue().getValue()));
					}
				}
				if (measure.getUnitid().equals("28")) {
					for (Map.Entry<Date, GetUserMeasuresAsyncTask.Value> entry : measure.getValue().entrySet()) {
						mUser.setHr_rest(Integer.parseInt(entry.getValue().getValue()));
					}
				}
			}
			getUserProfile();
		}

		@Override
		public void onRequestError(int errorType, String msg) {
			Log.e(TAG, "onRequestError --> errorType = " + errorType + " --- msg = " + msg);
			if (errorType == 0) {
				WebServiceUtils.getUserInformation(PairingProductActivity.this,
						PreferenceManager.getInstance().getPririlioAccessToken(),
						new AuthentificationAsyncTask.IAuthentListener() {
							@Override
							public void onRequestSuccess(GUser user) {
								mUser = user;
								saveUserInformation(mUser);
								getUserMeasures();
							}

							@Override
							public void onRequestError(String msg) {
								Intent intent = new Intent(PairingProductActivity.this, AuthentActivity.class);
								startActivity(intent);
								finish();
							}
						});
			} else {
				nextScreen();
			}
		}
	};
	private final GetUserProfileAsyncTask.IGetUserProfileListener getUserProfileListener = new GetUserProfileAsyncTask.IGetUserProfileListener() {

		@Override
		public void onRequestSuccess(GetUserProfileAsyncTask.Profil profil) {
			// Parses the birthdate as "yyyy-MM-dd" (for example "1990-05-01"), the gender as an
			// integer, and the age as whole years between the birthday and now.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				mUser.setBirthday(dateFormat.parse(profil.getBirthdate()));
				mUser.setGenderType(Integer.parseInt(profil.getGender()));
				mUser.setAge(DataUtils.getDiffYears(mUser.getBirthday(), new Date()));
			} catch (ParseException pe) {
				mUser.setBirthday(null);
			}
			nextScreen();
		}

		@Override
		public void onRequestError(int errorType, String msg) {
			Log.e(TAG, "onRequestError --> errorType = " + errorType + " --- msg = " + msg);
			if (errorType == 0) {
				WebServiceUtils.getUserInformation(PairingProductActivity.this,
						PreferenceManager.getInstance().getPririlioAccessToken(),
						new AuthentificationAsyncTask.IAuthentListener() {
							@Override
							public void onRequestSuccess(GUser user) {
								mUser = user;
								saveUserInformation(mUser);
								getUserProfile();
							}

							@Override
							public void onRequestError(String msg) {
								Intent intent = new Intent(PairingProductActivity.this, AuthentActivity.class);
								startActivity(intent);
								finish();
							}
						});
			} else {
				nextScreen();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing_product);
		gacApplication = (AnalyticsApplication) getApplication();
		gacApplication.getDefaultTracker();
		isRealNewDevice = getIntent().getBooleanExtra(PARAM_NEW_DEVICE, false);
		// Missing extras default to new-device mode and type -1. A type of -1 makes onResume
		// finish or fail to build a device.
		isNewDevice = getIntent().getBooleanExtra("PARAM_FIND_NEW_DEVICE_BL", true);
		mName = getIntent().getStringExtra("PARAM_FIND_DEVICE_NAME");
		mBroadcast = getIntent().getStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST");
		mType = getIntent().getIntExtra("PARAM_FIND_DEVICE_TYPE", -1);
		mNextScreen = getIntent().getIntExtra("PARAM_NEXT_SCREEN", 0);

		btAnnuler = (Button) findViewById(R.id.lnkAnnuler);
		tvDescRechProduct = (TextView) findViewById(R.id.tvDescRechProduct);
		tvTitle = (TextView) findViewById(R.id.tv_info_box);
		btAnnuler.setOnClickListener(btAnnulerOnClick);

		// Stopping user services if running
		if (PairingOnScaleService.pairingInProgress()) {
			PairingOnScaleService.cancelOperation();
			stopService(new Intent(this, PairingOnScaleService.class));
		}
		if (SynchronizeOnScaleService.synchronizeInProgress()) {
			SynchronizeOnScaleService.cancelOperation();
			stopService(new Intent(this, SynchronizeOnScaleService.class));
		}
		if (PAIRING_IN_PROGRESS) {
			cancelOperation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		gacApplication.onInScreen();
		pref = PreferenceManager.getInstance();
		// Runs on every resume, so returning from the Bluetooth-enable request restarts the whole
		// search with the current isNewDevice value.
		mIsCanceled = false;

		mUser = ((ONConnectApplication) getApplication()).getCurrentUser();
		mUser.setProfil(pref.getOnScaleProfilUser());
		((ONConnectApplication) getApplication()).setUser(mUser);
		
		String nameDevice = DeviceFactory.getDeviceNameFromType(mType);
		// On ajoute une vérification au cas où
		if (nameDevice == null) {
			finish();
		}


		// New devices take the protocol and connectivity from the intent. Known devices load info,
		// protocol and connectivity from what nextScreen saved for this type.
		if (isNewDevice) {
			mProtocolName = getIntent().getStringExtra("PARAM_FIND_DEVICE_PROTOCOL");
			mConnectivityName = getIntent().getStringExtra("PARAM_FIND_DEVICE_CONN");
			if (mType == OnMove200.ONMOVE200_TYPE) {

				tvTitle.setText(getString(R.string.AppairingSubtitle, nameDevice));
			} else {
				tvTitle.setText(getString(R.string.AppairingSearchSubtitle, nameDevice));
			}
			tvDescRechProduct.setText(getString(R.string.AppairingSearchText, nameDevice));
		} else {
			mDeviceInfo = pref.getLastDevice(mType);
			mProtocolName = pref.getProtocolForLastDevice(mType);
			mConnectivityName = pref.getConnectivityForLastDevice(mType);
			if (mType == OnMove200.ONMOVE200_TYPE) {
				tvTitle.setText(getString(R.string.AppairingSubtitle, nameDevice));
			} else {
				tvTitle.setText(getString(R.string.AppairingDetectSubtitle, nameDevice));
			}
			tvDescRechProduct.setText(getString(R.string.AppairingDetectText, nameDevice));
		}

		switch (mType) {
		case OnMove200.ONMOVE200_TYPE:
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_comm_bluetooth, 0, 0, 0);
			break;

		case OnScale700.ONSCALE700_TYPE:
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pririlio_scale700_decoupe_screens_android_xxxhdpi_10, 0, 0, 0);
			break;
		default:
			break;
		}

		// DeviceFactory throws or returns null for combinations it cannot serve. Either case ends
		// the activity, through the catch here or through stepOne.
		try {
			mDevice = DeviceFactory.getDeviceStr(mType, mProtocolName, mConnectivityName);
			stepOne();
		} catch (Exception e) {
			// Appelé si le device n'est pas supporté
			Log.e(e.getMessage());
			Log.e("Le mType de device n'est pas support\u00ef\u00bf\u00bd par le t\u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdphone " + 
					"mType=" + mType + ";ProtocoleName=" + mProtocolName + ";ConnectivityName=" + mConnectivityName);
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the analytics screen name depends on type and new-device mode. A known scale
		// reports nothing.
		switch (mType) {
		case OnMove200.ONMOVE200_TYPE:
			if (isRealNewDevice) {
				gacApplication.onOutScreen("ONmove pairing: detection device");
			} else {
				gacApplication.onOutScreen("ONmove synchro: research device");
			}
			break;

		case OnScale700.ONSCALE700_TYPE:
			if (isRealNewDevice) {
				gacApplication.onOutScreen("Scale700 pairing: detection device");
			}
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == REQUEST_ENABLE_BT) {
			// Refusing Bluetooth ends the flow. Accepting forces new-device mode, so the following
			// onResume scans instead of reconnecting to a saved address.
			if (resultCode == RESULT_CANCELED) {
				Log.d("User cancel activation of bluetooth, can't continue ...");
				finish();
				return;
			} else {
				isNewDevice = true;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void stepOne() {
		if (mDevice != null) {
			searchDevice();
		} else {
			Log.e("Le mType de device n'est pas support\u00ef\u00bf\u00bd par le t\u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdphone " + "mType=" + mType + ";ProtocoleName=" + mProtocolName + ";ConnectivityName=" + mConnectivityName);
			finish();
		}
	}

	/**
	 * Order matters: the pending timeouts are dropped, and mIsCanceled is set before disconnecting
	 * so a resulting disconnect callback does not open the not-found screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		PAIRING_IN_PROGRESS = false;
		if (handlerScan != null) {
			handlerScan.removeCallbacksAndMessages(null);
		}
		if (handlerConnect != null) {
			handlerConnect.removeCallbacksAndMessages(null);
		}
		mIsCanceled = true;
		disconnect(null);
		try {
			if (ServiceTools.isServiceRunning(this, BluetoothLeService.class.getName())) {
				mDevice.stopServices();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}

		// With mNextScreen == 10 the default back handling runs once more.
		if (mNextScreen == 10) {
			super.onBackPressed();
		}
		// The scale flow always returns to HomeActivity after back.
		if(mType == OnScale700.ONSCALE700_TYPE){
			Intent intent = new Intent(PairingProductActivity.this, HomeActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Recherche du mId du produit qu'il soit déjà donné
	 */
	private void searchDevice() {
		PAIRING_IN_PROGRESS = true;
		if(mDevice.getConnection().isSupported(getApplicationContext())) {
			mDevice.getConnection().init(getApplicationContext(), mDeviceListener, null);
		}else {
			Log.e("Le mType de device n'est pas support\u00ef\u00bf\u00bd par le t\u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdphone "+mDevice);
		}
	}

	/**
	 * Méthode qui démarre le scan
	 */
	private void launchScanDevice() {
		Log.d("LOG : launch scan device");

		PreferenceManager pref = PreferenceManager.getInstance();
		long period = SCAN_PERIOD_NEW_DEVICE;
		boolean isNewDevice = true;
		GDeviceInfo oldDevice = null;
		switch (mType) {
		case OnMove200.ONMOVE200_TYPE:
			oldDevice = pref.getLastDevice(OnMove200.ONMOVE200_TYPE);
			break;
		case OnScale700.ONSCALE700_TYPE:
			oldDevice = pref.getLastDevice(OnScale700.ONSCALE700_TYPE);
			break;
		}

		if (oldDevice != null) {
			Log.d("LOG : we already had a previous similar device.");
			isNewDevice = false;
			period = SCAN_PERIOD;
		} else {
			Log.d("LOG : no previous similar device saved.");
		}

		handlerScan = new Handler();
		handlerScan.postDelayed(mScanTimeout, period);
		mProductFound = false;
		mDevice.getConnection().listAvailableDevice(mScanListener, isNewDevice);
	}

	/**
	 * Substring test: true as soon as the id contains any wanted string. An empty list gives
	 * false.
	 */
	private boolean analyzeBroadcastId(String broadcastId) {
		if (broadcastId == null) return false;
		for (String broadcast : mBroadcast) {
			if (broadcastId.contains(broadcast)) return true;
		}
		return false;
	}

	/**
	 * Quand le produit a été trouvé lors du scan
	 */
	private void scanDeviceSuccess(String name, String mac) {
		mDeviceInfo  = new GDeviceInfo();
		mDeviceInfo.setDeviceBroadcast(mBroadcast);
		mDeviceInfo.setDeviceName(name);
		mDeviceInfo.setMACAddress(mac);
		mDeviceInfo.setPassword(null);
		handlerScan.removeCallbacks(mScanTimeout);
		if (mProductFound && !mIsCanceled) {
			connect();
		}
	}

	/**
	 * Quand la connexion au produit a échoué : relance une recherche de nouveau produit,
	 * ou affiche l'écran produit non trouvé si c'en était déjà une
	 */
	private void launchNewPairing() {
		mDevice.getConnection().setDeviceListener(null);
		if (isNewDevice) showProductNotFound();
		else { 
			isNewDevice = true;
			mIsCanceled = false;
			stepOne();
		}
	}

	/**
	 * Connexion du device
	 */
	private void connect() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.i("Connect --> mDeviceInfo = " + mDeviceInfo.getDeviceName());

				PreferenceManager pref = PreferenceManager.getInstance();
				long period = CONNECT_PERIOD_NEW_DEVICE;

				// The timeout choice looks at the saved device of the type being connected.
				GDeviceInfo oldDevice = pref.getLastDevice(mType);				

				if (oldDevice != null) {
					period = CONNECT_PERIOD;
				}
				// connect() runs twice when BLE reports ready twice (a new bind after an unbind):
				// the first timeout goes, or it would fire on the connection made.
				if (handlerConnect != null) {
					handlerConnect.removeCallbacks(mConnectTimeout);
				}
				handlerConnect = new Handler();
				handlerConnect.postDelayed(mConnectTimeout, period);
				mDevice.connect(mDeviceInfo);
			}
		});
	}

	/**
	 * Get les infos du produit (serial number, modèle, version firmware, protocole)
	 */
	private void getSettings() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "LOG : getSettings - mDevice.getSettings called.");
				mDevice.getSettings(mSettingsListener, mDeviceInfo);

			}
		});
	}

	/**
	 * Récupère les information du produit dans le WS
	 */
	private void getReferenceSettings() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					LinkData.getReferenceFirmwares(mUser, referenceListener);
				} catch (Exception e) {
					executeNextAction();
				}
			}
		});
	}

	/**
	 * Récupère dans le WS la liste des devices de l'utilisateur
	 */
	private void getDeviceUser() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					LinkData.getDeviceUser(mUser, getDeviceUserListener);
				} catch (Exception e) {
					e.printStackTrace();
					executeNextAction();
				}
			}
		});
	}

	/**
	 * Envoi au serveur les infos du device
	 */
	private void putCreateDevice() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Sends the device id, serial and matched firmware id. The firmware id is
					// empty when no firmware matched.
					LinkData.putCreateDevice(mDevice.getId(), mDeviceInfo.getSerialNumber(), mDeviceInfo.getFirmwareVersionId(), mUser, createDeviceListener);
				} catch (Exception e) {
					e.printStackTrace();
					executeNextAction();
				}
			}
		});
	}

	/**
	 * Récupèrer l'ensemble des header des activités
	 */
	public void getActivityList() {
		if (!mIsCanceled) {
			mListHeader.clear();
			mDevice.getActivityList(new IGActivityDevice.IGetHeaderListener() {

				@Override
				public void onNewHeader(GActivity header) {
					header.setDeviceInfo(mDeviceInfo);
					mListHeader.add(header);
				}

				@Override
				public void onFinishGetHeader(boolean success) {
					if (!mIsCanceled) {
						ActivityManager.getInstance().setListGActivity(mListHeader);
						nextScreen();
					}else {
						finish();
					}
				}

				@Override
				public void onOperationCancel() {
					finish();
				}
			});
		}
	}

	/**
	 * Picks the help mode: 16 for a new device, 17 for a known scale, 6 for another known device.
	 * Then mNextScreen overrides it: 10 gives 13, and 0 or 9 gives 11. For example, a new device
	 * with mNextScreen 0 ends at 11.
	 */
	private void showProductNotFound() {
		PAIRING_IN_PROGRESS = false;
		Intent helpSignalIntent = new Intent(this, ProductNotFoundActivity.class);
		helpSignalIntent.putExtra(PARAM_NEW_DEVICE, isRealNewDevice);
		if (isNewDevice) {
			helpSignalIntent.putExtra("PARAM_MODE_SCREEN", 16);
		} else {
			if(mType == OnScale700.ONSCALE700_TYPE)
				helpSignalIntent.putExtra("PARAM_MODE_SCREEN", 17);
			else
				helpSignalIntent.putExtra("PARAM_MODE_SCREEN", 6);
		}
		if (mNextScreen == 10) {
			helpSignalIntent.putExtra("PARAM_MODE_SCREEN", 13);
		}
		if (mNextScreen == 9 || mNextScreen == 0) {
			helpSignalIntent.putExtra("PARAM_MODE_SCREEN", 11);
		}
		helpSignalIntent.putExtra("PARAM_FIND_NEW_DEVICE_BL", isNewDevice);
		helpSignalIntent.putExtra("PARAM_FIND_DEVICE_TYPE", mType);
		helpSignalIntent.putExtra("PARAM_FIND_DEVICE_PROTOCOL", mProtocolName);
		helpSignalIntent.putExtra("PARAM_FIND_DEVICE_CONN", mConnectivityName);
		helpSignalIntent.putExtra("PARAM_FIND_DEVICE_NAME", mName);
		helpSignalIntent.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) mBroadcast);
		helpSignalIntent.putExtra("PARAM_NEXT_SCREEN", mNextScreen);
		// Disconnect failures are only logged so the help screen still opens.
		try {
			disconnect(null);
		} catch (Exception ex) {
			Log.e(ex.getMessage());
		}
		startActivity(helpSignalIntent);
		finish();
	}

	/**
	 * ONMove : la connexion a abouti. Le serial et la version firmware sont stockés, ensuite on passe à l'initialisation du produit
	 */
	private void connectSuccessOnMove200() {
		// Captured before initialisation, because the success callback replaces mDeviceInfo with
		// the device's answer.
		oldSerialNumber = mDeviceInfo.getSerialNumber();
		oldFirmwareVersion = mDeviceInfo.getFirmwareVersion();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDevice.initialyzeDevice(new IGActivityDevice.IInitialyzeDeviceListener() {
					@Override
					public void onInitialyzeSuccess(GDeviceInfo deviceInfo, Map<String, GProfil> profils, List<Weight> weights) {
						Log.d(TAG, "LOG : initialyzeDevice");
						mDeviceInfo = deviceInfo;
						getSettings();
					}

					@Override
					public void onError(int level, Object value) {
						Log.e(TAG, "error initialisation");
						showProductNotFound();
					}
				}, mDeviceInfo, mUser);
			}
		});
	}

	/**
	 * Scale700
	 */
	private void connectSuccessOnScale700() {
		// The scale shows the success growl at connection. ONmove shows it later in onGetSettings.
		showConnectionSucceededGrowl();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((OnScale700)mDevice).initialyzeDevice(new IGActivityDevice.IInitialyzeDeviceListener() {

					@Override
					public void onInitialyzeSuccess(GDeviceInfo result, Map<String, GProfil> profils, List<Weight> weights) {
						mDeviceInfo = result;
						if(profils != null){
							//sauvegarde du/des profil(s)
							OnScale700Manager.getInstance().setProfils(profils);
							boolean oneIsFree = false;
							for(Map.Entry<String, GProfil> entry : profils.entrySet()){
								// A profile with an empty username counts as free. For example,
								// two profiles that both have names leave none free, so
								// mNextScreen becomes 3 and DeleteProfilActivity opens.
								if(entry.getValue().getUsername().equals(""))
									oneIsFree = true;
							}
							
							// Tous les profils sont occupés
							if(!oneIsFree){
								mNextScreen = 3;
							}
							
							OnScale700Manager.getInstance().setWeights(null);
							getUserMeasures();
						}else {
							// Without profiles, the user is sent home and the web-service steps
							// are skipped.
							goHomeScreen();
						}
					}

					@Override
					public void onError(int level, Object value) {
						Log.e(TAG, "Error initialisation");
						showProductNotFound();
					}
				}, mDeviceInfo, mUser, isNewDevice);
			}
		});
	}

	private void getUserMeasures() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// If the request cannot start, measures are skipped and the profile is fetched
					// directly.
					LinkData.getUserMeasures(mUser, 1, getUserMeasuresListener);
				} catch (Exception e) {
					e.printStackTrace();
					getUserProfile();
				}
			}
		});
	}

	/**
	 * Permet d'obtenir les informations du profil ulisateur
	 */
	private void getUserProfile() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					LinkData.getUserProfil(mUser, getUserProfileListener);
				} catch (Exception e) {
					e.printStackTrace();
					nextScreen();
				}
			}
		});
	}

	/**
	 * Executer l'action suivante suivant le mType de produit
	 */
	private void executeNextAction() {
		if (PAIRING_IN_PROGRESS) {
			switch (mType) {
			case OnMove200.ONMOVE200_TYPE:
				getActivityList();
				break;
			case OnScale700.ONSCALE700_TYPE:
				nextScreen();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Afficher le message de connection effectué
	 */
	public void showConnectionSucceededGrowl() {
		// The dismissal listener does the navigation. mNextScreen values without a case, such as 0
		// or 9, open nothing and only finish the activity. The listener detaches itself before
		// finishing.
		growls = new PririlioGrowls(this);
		growls.setOnGrowlDismissListener(new PririlioGrowls.OnGrowlDismissListener() {

			@Override
			public void OnGrowlDismiss() {
				mHandler.removeCallbacks(waitAck);
				Intent intent = null;
				switch (mNextScreen) {
				case 1:
					intent = new Intent(PairingProductActivity.this, UpdateFastFixActivity.class);
					break;
				case 4:
					Log.d(TAG, "LOG : going to home screen.");
					intent = new Intent(PairingProductActivity.this, HomeActivity.class);
					break;
				case 2:
					Log.d(TAG, "LOG : new product");
					intent = new Intent(PairingProductActivity.this, ListProfilActivity.class);
					break;
				case 3:
					intent = new Intent(PairingProductActivity.this, DeleteProfilActivity.class);
					break;
				case 8:
					intent = new Intent(PairingProductActivity.this, ListSeanceActivity.class);
					break;
				case 10:
					intent = new Intent(PairingProductActivity.this, UpdateTrainingActivity.class);
					break;
				default:
					break;
				}
				if (intent != null) {
					startActivity(intent);
				}
				growls.setOnGrowlDismissListener(null);
				finish();
			}
		});
		if (!isFinishing()) {
			try {
				growls.showGrowlPairingOk(false, mDeviceInfo.getDeviceName(), SystemUtil.getDeviceType(this));
			} catch (Exception e) {
				Log.e(e);
			}
		}
		// startTime lets nextScreen keep the growl up for at least three seconds, and waitAck
		// disconnects if nothing dismisses it within three minutes.
		startTime = System.currentTimeMillis();
		mHandler.postDelayed(waitAck, 180000);
	}

	/**
	 * Vers l'écran suivant
	 */
	private void nextScreen() {
		// Clears the flag and detaches the connected listener first, so a later disconnect neither
		// shows the not-found screen nor re-runs steps.
		PAIRING_IN_PROGRESS = false;
		mDevice.getConnection().setDeviceListener(null);
		saveUserInformation(mUser);
		((ONConnectApplication) getApplication()).setCurrentDeviceInfo(mDeviceInfo);
		((ONConnectApplication) getApplication()).setCurrentDevice(mDevice);
		PreferenceManager pref = PreferenceManager.getInstance();
		pref.addNewDeviceHistory(mType);
		// Only ONmove saves its device info here. Both types save protocol and connectivity, which
		// onResume reads on the next known-device run.
		if(mType == OnMove200.ONMOVE200_TYPE)
			pref.saveLastDevice(mType, mDeviceInfo);
		pref.saveConnectivityForLastDevice(mType, mConnectivityName);
		pref.saveProtocolForLastDevice(mType, mProtocolName);
		// Le growl reste affiché au moins 3 secondes
		long elapseTime = System.currentTimeMillis() - startTime;
		// Example: if 1200 ms have passed since the growl appeared, a Timer waits 1800 ms on its
		// own thread, then dismisses on the UI thread, which triggers the navigation.
		if (elapseTime >= 3000) {
			growls.dismiss();
		} else {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							growls.dismiss();
						}
					});
				}
			}, 3000 - elapseTime);
		}
	}

	/**
	 * Clears the flag and all pending timeouts, then cancels the protocol operation, disconnects,
	 * stops the device services and pauses the calling thread for 200 ms. Any failure along the
	 * way is only logged.
	 */
	public void cancelOperation() {
		PAIRING_IN_PROGRESS = false;
		if (handlerScan != null) handlerScan.removeCallbacksAndMessages(null);
		if (handlerConnect != null) handlerConnect.removeCallbacksAndMessages(null);
		try {
			if (mDevice != null) {
				mDevice.getProtocol().cancelOperation();
				disconnect(mDeviceConnectedListener);
				mDevice.stopServices();
				SystemClock.sleep(200);
			}
		} catch (Exception e) {
			Log.e(e.getMessage());
		}
	}

	@Override
	protected void onConnect() {

	}

	@Override
	protected void onConnecting() {

	}

	@Override
	protected void onConnected() {
		// Clears the busy flag set by onDeviceBusy, routes later connection events to
		// mDeviceConnectedListener and stops the connect timeout before type-specific
		// initialisation.
		ParserUtils.isDeviceBusy = false;
		mDevice.getConnection().setDeviceListener(mDeviceConnectedListener);
		handlerConnect.removeCallbacks(mConnectTimeout);
		switch (mType) {
		case OnMove200.ONMOVE200_TYPE:
			connectSuccessOnMove200();
			break;
		case OnScale700.ONSCALE700_TYPE:
			connectSuccessOnScale700();
			break;
		}
	}

	@Override
	protected void onError(int errorCode, String message) {
		Log.e("onError (" + errorCode + "):" + message);
		// Bluetooth off asks the user to enable it (answered in onActivityResult). A timeout
		// disconnects, then ONmove retries through launchNewPairing and the scale shows the
		// not-found screen. Other codes are only logged.
		if (errorCode == IConnectivity.IDeviceListener.ERR_BLUETOOTH_IS_OFF) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else if (errorCode == IConnectivity.IDeviceListener.ERR_CONNECT_TIMEOUT){
			disconnect(null);
			switch (mType) {
			case OnMove200.ONMOVE200_TYPE:
				launchNewPairing();
				break;
			case OnScale700.ONSCALE700_TYPE:
				showProductNotFound();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDisconnect() {

	}

	@Override
	protected void onReady() {
		// A known device connects straight to the saved info loaded in onResume; a new one is
		// scanned for.
		if (!isNewDevice) {
			Log.d("Searching for device already pairing");
			connect();
		} else {
			Log.d("Searching for compatible device");
			launchScanDevice();
		}
	}

}
