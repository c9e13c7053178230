/*
 * Runs a Bluetooth scan for the last-paired device of the requested type and, once that scale is
 * seen, starts SynchronizeOnScaleService. onHandleIntent loads the user profile and the stored
 * device, protocol and connectivity names from preferences, builds the device through
 * DeviceFactory and calls stepOne. stepOne sets the pairing flag and initialises the connection
 * with mDeviceListener, whose onReady starts a scan with mScanListener along with a timeout on the
 * main looper. The timeout disconnects and schedules a sleep runnable, which may relaunch the scan
 * once and otherwise stops the service. The static flag, device and handler are shared with
 * cancelOperation, which clears them from outside.
 */
package com.pririlio.onconnect.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.pririlio.onconnect.R;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.pref.PreferenceManager;

public class PairingOnScaleService extends IntentService {

    public static final String PARAM_FIND_DEVICE_TYPE = "PARAM_FIND_DEVICE_TYPE";

    /**
     * Global flag shared through statics. Set in stepOne, and cleared when the scan cannot start,
     * on connection error, disconnect or cancelOperation.
     */
    public static boolean PAIRING_IN_PROGRESS = false;

    /**
     * These four are filled from the preferences stored for the last device of mType.
     */
    protected String mConnectivityName;
    protected String mProtocolName;
    protected int mType;
    protected GDeviceInfo mDeviceInfo;

    /**
     * Static so that disconnect and cancelOperation can reach it without an instance. Each handled
     * intent replaces it.
     */
    protected static IGActivityDevice mDevice;

    private GUser mUser;

    /**
     * Scan timeout in milliseconds, which is five minutes.
     */
    public static final long SCAN_PERIOD = 300000;

    /**
     * Pause in milliseconds, ten seconds, between a timed-out scan and the decision to relaunch.
     */
    public static final long SCAN_SLEEP = 10000;

    /**
     * With a limit of one, the sleep runnable relaunches at most once per service instance. Its
     * counter starts at 0, so the first check passes and the second (1 < 1) stops the service.
     */
    private static int NUMBER_SCAN_MAX = 1;
    private int numberScanRealize = 0;

    /**
     * Static and replaced on each scan and each timeout, so cancelOperation clears whichever
     * runnable is pending on the latest handler.
     */
    public static Handler handlerScan;

    public PairingOnScaleService() {
        super("PairingOnScaleService");
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {

        if (pIntent != null) {

            // From Android O, a service started through startForegroundService must call
            // startForeground, so a minimal-importance channel and a notification are created
            // first. PostMeasuresToLinkDataService uses the same id, 1234.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    String NOTIFICATION_CHANNEL_ID = getString(R.string.channel_id_MGC_services);
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "MGC", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(notificationChannel);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                    Notification notification = builder.setSmallIcon(R.drawable.ic_launcher)
                            .build();
                    startForeground(1234, notification);
                }
            }

            PreferenceManager myPref = PreferenceManager.getInstance();
            mUser = ((ONConnectApplication) getApplication()).getCurrentUser();
            // The stored scale profile is copied onto the current user, which is then set back on
            // the application before pairing starts.
            mUser.setProfil(myPref.getOnScaleProfilUser());
            ((ONConnectApplication) getApplication()).setUser(mUser);

            // Gives -1 when the extra is missing. The preference lookups and DeviceFactory then
            // receive that value unchanged.
            mType = pIntent.getIntExtra(PARAM_FIND_DEVICE_TYPE, -1);
            mDeviceInfo = myPref.getLastDevice(mType);
            mProtocolName = myPref.getProtocolForLastDevice(mType);
            mConnectivityName = myPref.getConnectivityForLastDevice(mType);

            BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // With Bluetooth off nothing is attempted and the pairing flag is not touched.
            if (mBluetoothAdapter.isEnabled()) {
                try {
                    // An exception from the factory or from stepOne is only logged, and the
                    // service does nothing further for this intent.
                    mDevice = DeviceFactory.getDeviceStr(mType, mProtocolName, mConnectivityName);
                    stepOne();
                } catch (Exception e) {
                    Log.e(e.getMessage());
                    Log.e("Le mType de device n'est pas supporté par le téléphone mType=" + mType + ";ProtocoleName=" + mProtocolName
                            + ";ConnectivityName=" + mConnectivityName);
                    e.printStackTrace();
                }
            }
        }
    }

    private void stepOne() {
        // Set before the device check so that pairingInProgress reports true during connection
        // set-up. A null device clears it again just below.
        PAIRING_IN_PROGRESS = true;
        if (mDevice != null) {
            searchDevice();
        } else {
            PAIRING_IN_PROGRESS = false;
            Log.e("Le mType de device n'est pas supporté par le téléphone mType=" + mType + ";ProtocoleName=" + mProtocolName
                    + ";ConnectivityName=" + mConnectivityName);
        }
    }

    private void searchDevice() {

        if (mDevice.getConnection().isSupported(getApplicationContext())) {
            // The scan itself starts only from mDeviceListener.onReady.
            mDevice.getConnection().init(getApplicationContext(), mDeviceListener, null);
        } else {
            PAIRING_IN_PROGRESS = false;
            Log.e("Le mType de device n'est pas supporté par le téléphone " + mDevice);
        }
    }

    private final IConnectivity.IDeviceListener mDeviceListener = new IConnectivity.IDeviceListener() {

        @Override
        public void onReady() {
            Log.d("onReady");
            Log.d("Searching for device already pairing");
            launchScanDevice();
        }

        @Override
        public void onError(int pCode, String pMsg) {
            // Clearing the flag here makes a pending sleep runnable stop the service instead of
            // relaunching.
            PAIRING_IN_PROGRESS = false;
            Log.e("onError (" + pCode + "):" + pMsg);
            disconnect();
        }

        @Override
        public void onDisconnect() {
            Log.d("onDisconnect");
            PAIRING_IN_PROGRESS = false;
        }

        @Override
        public void onConnect() {
            Log.d("onConnect");
        }

        @Override
        public void onConnected() {
            Log.d("onConnected...");
        }

        @Override
        public void onConnecting() {
            Log.d("onConnecting...");
        }
    };

    /**
     * A null mDevice or any failure in these steps is caught and logged, so callers need no guard.
     */
    protected static void disconnect() {
        try {
            mDevice.getConnection().setDeviceListener(null);
            mDevice.disconnect();
            mDevice.getConnection().unregisterBroadcast(true);
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }

    private void launchScanDevice() {
        Log.d("launch scan device");
        // The Handler runs on the main looper, whichever thread calls onReady, since the
        // service's own looper quits once onHandleIntent returns.
        handlerScan = new Handler(Looper.getMainLooper());
        // The timeout is posted before the scan starts, and it fires after SCAN_PERIOD unless
        // onDeviceFound removes it.
        handlerScan.postDelayed(mScanTimeout, SCAN_PERIOD);
        mDevice.getConnection().listAvailableDevice(mScanListener, false);
    }

    private final Runnable mScanTimeout = new Runnable() {

        @Override
        public void run() {
            Log.d("Scan timeout");
            disconnect();
            // Stored in the static field again so that cancelOperation can remove this sleep
            // callback.
            handlerScan = new Handler(Looper.getMainLooper());
            handlerScan.postDelayed(mScanSleepTimeout, SCAN_SLEEP);
        }
    };

    private final Runnable mScanSleepTimeout = new Runnable() {

        @Override
        public void run() {
            // Relaunches only while pairing is still flagged and the limit has not been reached.
            // Any other case ends the service.
            if (pairingInProgress() && numberScanRealize < NUMBER_SCAN_MAX) {
                Log.d("Relaunch scan timeout");
                stepOne();
                numberScanRealize++;
            } else {
                stopSelf();
            }
        }
    };
    private final IConnectivity.IScanDeviceListener mScanListener = new IConnectivity.IScanDeviceListener() {

        // The listener is a final field reused across relaunches, so once this is set it stays
        // true for this service instance and later matches are ignored.
        boolean mProductFound = false;

        @Override
        public void onFinishScan() {
            Log.d("Scan device finish");
        }

        @Override
        public void onError(int pCode, String pMsg) {
            Log.e("Scan device onError (" + pCode + ") mess=" + pMsg);

        }

        @Override
        public void onDeviceFound(String pBroadcastId, String pMacAddress, String pName) {
            Log.d("New device found : broadcastId=" + pBroadcastId + " macAddress=" + pMacAddress);
            Log.d("Wanted device name=" + OnScale700.ONSCALE700_BROADCAST.get(0));

            if (pBroadcastId != null && analyzeBroadcastId(pBroadcastId)) {
                // Besides containing a known scale id, the broadcast id must start with "0" and
                // come from the MAC address stored for the last device.
                if (pBroadcastId.startsWith("0") && mDeviceInfo.getMACAddress().equals(pMacAddress) && !mProductFound) {

                    mProductFound = true;

                    // Removing the timeout stops the scan from being disconnected and from being
                    // relaunched.
                    handlerScan.removeCallbacks(mScanTimeout);

                    if (mProductFound && pairingInProgress()) {
                        Log.d("TAG", "SCALE scaleFound... launch service");
                        // The listener and broadcast receiver are released, but unlike in
                        // disconnect, mDevice.disconnect is not called.
                        mDevice.getConnection().setDeviceListener(null);
                        mDevice.getConnection().unregisterBroadcast(true);

                        Intent intent = new Intent(PairingOnScaleService.this, SynchronizeOnScaleService.class);
                        // Passes the fixed type 2001, not mType, to the sync service.
                        intent.putExtra(PARAM_FIND_DEVICE_TYPE, 2001);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                        stopSelf();
                    }
                } else {
                    Log.d("Bad product found");
                }
            } else {
                Log.d("Bad product found");
            }
        }
    };

    public static synchronized boolean pairingInProgress() {
        return PAIRING_IN_PROGRESS;
    }

    /**
     * Uses a substring match, so an id counts if it contains any entry of the list anywhere in it.
     * A null id gives false.
     */
    private boolean analyzeBroadcastId(String sBroadcast) {
        if (sBroadcast == null) {
            return false;
        }
        for (String broadcast : OnScale700.ONSCALE700_BROADCAST) {
            if (sBroadcast.contains(broadcast)) {
                return true;
            }
        }

        return false;
    }


    /**
     * The flag is cleared first, so a sleep runnable that is still queued would stop rather than
     * relaunch. Then all callbacks on the latest handler are removed, the protocol operation is
     * cancelled, the device is disconnected and its services stopped, and the calling thread
     * sleeps 200 ms.
     */
    public static void cancelOperation() {
        PAIRING_IN_PROGRESS = false;
        if(handlerScan!=null){
            handlerScan.removeCallbacksAndMessages(null);
        }

        try {
            if (mDevice != null) {
                mDevice.getProtocol().cancelOperation();
                disconnect();
                mDevice.stopServices();
                SystemClock.sleep(200);
            }
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }

}
