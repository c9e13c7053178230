/*
 * Implements the BLE connectivity as one shared instance that starts and binds BluetoothLeService,
 * listens for the GATT events that service broadcasts, and passes them on to the device, data and
 * initialisation listeners. init must run first: it gets the scanner, starts and binds the service
 * and creates the receiver, and only onServiceConnected sets mBluetoothLeService, registers the
 * receiver and reports onReady. Connecting runs a scan on the main thread and then asks the
 * service to connect by MAC address one second later. The receiver keeps mConnected and connecting
 * in step with the broadcasts, and stop tears down the service, the receiver and every listener.
 */
package com.pririlio.onconnect.api.connectivity.ble;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.connectivity.rxble.ImplRxAndroidBleConnector;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.utils.DebugBLE;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.Utils;

import java.io.Serializable;

/**
 * Define BLE connectivity
 *
 */
public class BLE implements IConnectivity {

    //	====================================================================================================================
    //	PRIVATE STATIC
    //	====================================================================================================================

    private static final String TAG = BLE.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final long serialVersionUID = -8400685183250078312L;

    /**
     * Set only in onServiceConnected, so it is null until the bound service has connected; the
     * request methods that call it without a null check must wait until onReady.
     */
    private static BluetoothLeService mBluetoothLeService;

    //  gestion des evenements du service bluetooth pour le lien et deconnexion 
    private static MyBroadcastReceiver mGattUpdateReceiver;

    /**
     * Rebuilt on each init and used again by stop to stop the same service.
     */
    private static Intent mGattServiceIntent;

    /**
     * Static like the other listeners, so every caller of getInstance shares it; stop sets it back
     * to null.
     */
    private static IDataTransfert mDataListener;
    private static IInitialisationListener mInitialisationListener;

    /**
     * Set by init; connect uses it without a null check, and disconnect only reaches it once the
     * service is bound.
     */
    private ImplRxAndroidBleConnector mScanner;

    /**
     * Add property to know if the bluetooth is in connecting status
     */
    private boolean connecting;

    //	====================================================================================================================
    //	PROTECTED STATIC
    //	====================================================================================================================

    protected static ServiceConnection mServiceConnection;

    //	====================================================================================================================
    //	PRIVATE
    //	====================================================================================================================

    private static IDeviceListener mDeviceListener;

    /**
     * Runs the scan and delayed connect tasks from connect on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * True only after ACTION_GATT_SERVICES_DISCOVERED; the disconnect, timeout and connect error
     * broadcasts set it back to false.
     */
    private boolean mConnected;

    /**
     * Created lazily by getInstance on first call.
     */
    private static BLE mInstance;
    public static final int BLE_TYPE = 200;
    public static final String NAME = "BLE";

    /**
     * Holds the first context given to init; a later init with a different context only logs an
     * error and keeps using this one.
     */
    private Context mContext;

    /**
     * registered action for receiving Gatt intents
     *
     * @return IntentFilter
     */
    protected static IntentFilter makeGattUpdateIntentFilter() {
        // Lists the same eleven actions that MyBroadcastReceiver.onReceive has a branch for, so an
        // action added on one side needs adding on the other.
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_BLE_NOT_ACTIVATE");

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_CONNECTED");

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_CONNECTING");

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_DISCONNECTED");

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_SERVICES_DISCOVERED");

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_CONNECT_TIMEOUT");

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_DATA_READ");

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_DATA_WRITE");

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_DESCRIPTOR_WRITE");

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_DATA_CHANGED");

        intentFilter.addAction("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_ERROR_CONNECT");

        return intentFilter;
    }

    //	====================================================================================================================
    //	DEFINE
    //	====================================================================================================================

    private BLE() {

    }

    /**
     * Creates the single instance on first call and returns that same object afterwards.
     */
    public static BLE getInstance() {
        if (mInstance == null) {
            mInstance = new BLE();
        }
        return mInstance;
    }

    //	====================================================================================================================
    //	METHODS
    //	====================================================================================================================

    @Override
    public void init(Context context, IDeviceListener deviceListener, IDataTransfert dataListener) {
        // Reads context's class, so a null context throws here before any state changes.
        Log.d(TAG, "INIT BLE With Context : " + context.getClass().getSimpleName());

        mScanner = ImplRxAndroidBleConnector.getInstance(context);

        // Clears connecting and, when the service is already bound, stops any scan and drops the
        // current link before the new listeners are installed.
        this.disconnect();

        BLE.mDeviceListener = deviceListener;
        BLE.mDataListener = dataListener;

        // Only the first context is kept, because the service, binding and receiver registration
        // all go through mContext.
        if (mContext == null) {
            mContext = context;
        } else if (mContext != context) {
            Log.e("Bad context");
        }

        // The first init (or the first after stop) creates the connection and onReady arrives
        // later from onServiceConnected; while the connection still exists the service is bound
        // already, so onReady is called right away.
        if (mServiceConnection == null) {
            mServiceConnection = new MyServiceConnection();
        } else {
            if (mDeviceListener != null) {
                mDeviceListener.onReady();
            }
        }

        // Created once and registered only in onServiceConnected, not here.
        if (mGattUpdateReceiver == null) {
            mGattUpdateReceiver = new MyBroadcastReceiver();
        }

        mGattServiceIntent = new Intent(mContext, BluetoothLeService.class);

        // From API 26 a service started from the background must go through
        // startForegroundService, and Android requires that service to call startForeground
        // shortly afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(mGattServiceIntent);
        } else {
            mContext.startService(mGattServiceIntent);
        }
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives asynchronously in
        // MyServiceConnection.onServiceConnected.
        mContext.bindService(mGattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unregisterBroadcast(boolean unBindService) {
        // Any exception, such as the one thrown when the receiver was already dropped by stop, is
        // caught and only logged.
        try {
            mGattUpdateReceiver.unRegisterBroadcast(mContext);

            // True also stops and unbinds the service and clears every listener through stop.
            if (unBindService) {
                this.stop();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }
    //	====================================================================================================================
    //	GET REQUESTS
    //	====================================================================================================================

    @Override
    public void getSerialNumber() {
        // Forwarded without a null check on mBluetoothLeService, as are the other request methods
        // below, so calling before onReady throws.
        mBluetoothLeService.getSerialNumber();
    }

    @Override
    public void getHardwareVersion() {
        mBluetoothLeService.getHardwareVersion();
    }

    @Override
    public void getFirmwareVersion() {
        mBluetoothLeService.getFirmwareVersion();
    }

    @Override
    public void getManufactureName() {
        mBluetoothLeService.getManufactureName();
    }

    @Override
    public void getSoftwareVersion() {
        mBluetoothLeService.getSoftwareVersion();
    }

    @Override
    public void initRead(String uuidService) {

    }

    @Override
    public void initIndicate(String uuidService) {
        mBluetoothLeService.initIndicate(uuidService);
    }

    @Override
    public void initNotify(String uuidService) {
        mBluetoothLeService.initNotify(uuidService);
    }

    @Override
    public void initNotification() {
        mBluetoothLeService.initNotification();
    }

    /******
     * Stop Service Bluetooth
     *****/
    @Override
    public void stop() {
        // Does nothing before init or after a previous stop, because stop clears
        // mServiceConnection.
        if (mContext != null && mServiceConnection != null) {
            mContext.stopService(mGattServiceIntent);

            mContext.unbindService(mServiceConnection);

            // the next init binds the service again and waits for it before onReady
            mServiceConnection = null;

            // The receiver is unregistered and dropped; the next init creates a new one and
            // onServiceConnected registers it.
            mGattUpdateReceiver.unRegisterBroadcast(mContext);
            mGattUpdateReceiver = null;

            // Clearing the listeners means events that arrive later are not passed on to anyone.
            mDeviceListener = null;

            mDataListener = null;

            mInitialisationListener = null;
        }
    }

    //	====================================================================================================================
    //	CONNECTION
    //	====================================================================================================================

    @Override
    public void connect(final GDeviceInfo device) {
        // Starts a scan with no listener on the main thread before the connect attempt; the scan
        // is stopped again once services are discovered or on disconnect.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mScanner.listDevices(null);
            }
        });

        // connecting is set only inside the delayed task, so it blocks calls made after that task
        // has run, not a second call made during the 1000 ms delay.
        if (!connecting) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Cleared again by disconnect and by the disconnect, timeout, connect error
                    // and services discovered broadcasts, which lets a later connect go ahead.
                    connecting = true;
                    mBluetoothLeService.connect(device.getMACAddress());
                }
            }, 1000);
        }
    }

    @Override
    public boolean disconnect() {
        // Cleared even when the service is not bound; the method returns true in every case.
        connecting = false;

        if (mBluetoothLeService != null) {
            // The scan started by connect is stopped before the link is dropped.
            mScanner.stopScanIfRunning();
            mBluetoothLeService.disconnect();
        }

        return true;
    }

    //	====================================================================================================================
    //	DATA TRANSMISSION
    //	====================================================================================================================

    @Override
    public void sendData(String data) {
        // data is treated as a hex string and converted by Utils; while the service is unbound the
        // write is dropped with no error.
        byte[] bytes = Utils.hexStringToByteArray(data);

        if (mBluetoothLeService != null) {
            mBluetoothLeService.writeCharacteristic(bytes);
        }
    }

    @Override
    public void sendDataOnMove(String data) {
        byte[] bytes = Utils.hexStringToByteArray(data);

        if (mBluetoothLeService != null) {
            // Uses the same hex conversion as sendData but goes through the service's
            // commandCharacteristic instead of writeCharacteristic.
            mBluetoothLeService.commandCharacteristic(bytes);
        }
    }


    @Override
    public void readData() {
        // Not null-checked; bytes the service broadcasts as ACTION_DATA_READ reach onReceiveData
        // through the receiver.
        mBluetoothLeService.readCharacteristic();
    }

    //	====================================================================================================================
    //	GETTERS / SETTERS
    //	====================================================================================================================

    @Override
    public void setDataListener(IDataTransfert listener) {
        // Replaces the shared static data listener used by the receiver for read, write and change
        // events.
        mDataListener = listener;
    }

    @Override
    public void setInitialisationListener(IInitialisationListener listener) {
        // Only called back on ACTION_GATT_DESCRIPTOR_WRITE; stop clears it.
        mInitialisationListener = listener;
    }

    @Override
    public void listAvailableDevice(IScanDeviceListener listener, boolean scanForever) {
        // Does nothing until init has set mScanner; scanForever is not passed to the scanner.
        if (mScanner != null) {
            mScanner.listDevices(listener);
        }
    }

    @Override
    public void stopLeScan() {
        if (mScanner != null) {
            mScanner.stopScanIfRunning();
        }
    }

    @Override
    public boolean isConnected() {
        // Reflects the receiver's view: true from services discovered until disconnect, timeout or
        // connect error.
        return mConnected;
    }

    @Override
    public IDeviceListener getDeviceListener() {
        return mDeviceListener;
    }

    @Override
    public void setDeviceListener(IDeviceListener deviceListener) {
        BLE.mDeviceListener = deviceListener;
    }

    @Override
    public boolean isSupported(Context context) {
        // Checks only that the device has the BLE hardware feature, not whether Bluetooth is
        // switched on; that case is reported as error code 3 in onServiceConnected.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    //	====================================================================================================================
    //	OVERRIDES
    //	====================================================================================================================

    @Override
    public String getFullName() {
        return "Bluetooth Low Energy";
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getType() {
        // Numeric id for this connectivity, paired with NAME from getName.
        return BLE_TYPE;
    }

    //	====================================================================================================================
    //	NESTED CLASSES
    //	====================================================================================================================

    private class MyServiceConnection implements ServiceConnection, Serializable {

        private static final long serialVersionUID = -8776945863419045994L;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast requires the binder to be BluetoothLeService's LocalBinder, which holds
            // only for a service bound in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Unregistering first keeps a second onServiceConnected from registering the receiver
            // twice; on the first call isRegister is false, so the unregister does nothing.
            mGattUpdateReceiver.unRegisterBroadcast(mContext);
            mGattUpdateReceiver.registerBroadcast(mContext);

            // 0 means the service initialised; 3 is reported as Bluetooth off and any other
            // nonzero code as a generic init error.
            int errorType = mBluetoothLeService.initialize();
            if (errorType == 0) {
                if (mDeviceListener != null) {
                    mDeviceListener.onReady();
                }
            } else {
                Log.e(TAG, "Unable to initialize Bluetooth --> errorType = " + errorType);
                if (mDeviceListener != null) {
                    switch (errorType) {
                        // 3: bluetooth is switched off
                        case 3:
                            mDeviceListener.onError(IDeviceListener.ERR_BLUETOOTH_IS_OFF, "Bluetooth is off");
                            break;
                        default:
                            // Covers every nonzero code other than 3.
                            mDeviceListener.onError(IDeviceListener.ERR_INIT, "Unable to initialize Bluetooth");
                            break;

                    }
                    // Runs only when a device listener exists; it unregisters the receiver, then
                    // stops and unbinds the service and clears the listeners.
                    unregisterBroadcast(true);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * Turns each service broadcast into listener callbacks and keeps the outer mConnected and
     * connecting flags up to date.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver implements Serializable {

        private static final long serialVersionUID = -8316986991506289699L;

        /**
         * Tracks registration so unRegisterBroadcast can be called when not registered; Android's
         * unregisterReceiver throws IllegalArgumentException for a receiver that is not
         * registered.
         */
        private boolean isRegister = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BLE_Const.DEBUG) {
                final String message = "MyBroadcastReceiver -onReceive =" + intent.getAction() + " time in milli=" + System.currentTimeMillis();
                Log.d(message);
            }

            final String action = intent.getAction();
            // Only logged; no listener is told.
            if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_BLE_NOT_ACTIVATE".equals(action)) {
                if (BLE_Const.DEBUG) {
                    Log.e("Bluetooth not activated...");
                }
            } else if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_CONNECTING".equals(action)) {
                if (BLE_Const.DEBUG) {
                    Log.i("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_CONNECTING");
                }
                if (mDeviceListener != null) {
                    mDeviceListener.onConnecting();
                }
            } else if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_CONNECTED".equals(action)) {
                if (BLE_Const.DEBUG) {
                    Log.i("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_CONNECTED");
                }
            } else if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (BLE_Const.DEBUG) {
                    Log.i("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_DISCONNECTED");
                    DebugBLE.logMessage("===Disconnected=== \n");
                }

                // onDisconnect is sent only if services had been discovered, so a link that
                // dropped before discovery reports nothing here.
                if (mDeviceListener != null && mConnected) {
                    Log.d(TAG, "DEBUGBLE Broadcast disconnect");
                    mDeviceListener.onDisconnect();
                }

                // Both flags are cleared even without a listener, so a new connect can be
                // scheduled.
                mConnected = false;
                connecting = false;
            } else if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (BLE_Const.DEBUG) {
                    DebugBLE.logMessage("===Connected & Services Discovered===");
                }
                // Marks the link usable only here, after discovery, so isConnected stays false for
                // a link whose services are not yet known.
                mConnected = true;
                connecting = false;

                if (mDeviceListener != null) {
                    mDeviceListener.onConnected();
                }
                // Stops the scan that connect started.
                if (mScanner != null) {
                    mScanner.stopScanIfRunning();
                }
            } else if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_CONNECT_TIMEOUT".equals(action)) {
                if (BLE_Const.DEBUG) {
                    Log.i("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_CONNECT_TIMEOUT");
                }
                // Both flags are cleared before the error so a retry from inside onError is not
                // blocked by connecting.
                mConnected = false;
                connecting = false;
                if (mDeviceListener != null) {
                    mDeviceListener.onError(IDeviceListener.ERR_CONNECT_TIMEOUT, "Connect timeout");
                }
            } else if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_ERROR_CONNECT".equals(action)) {
                if (BLE_Const.DEBUG) {
                    Log.i("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_ERROR_CONNECT");
                }
                mConnected = false;
                connecting = false;
                if (mDeviceListener != null) {
                    mDeviceListener.onError(IDeviceListener.ERR_CONNECT, "Error connect");
                }
            } else if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_DATA_READ".equals(action)) {
                if (BLE_Const.DEBUG) {
                    Log.i("com.pririlio.onconnect.api.connectivity.ble.ACTION_DATA_READ");
                }

                // Bytes from the service's EXTRA_DATA extra; the listener gets them only when
                // non-null and non-empty.
                byte[] data = intent.getByteArrayExtra("com.pririlio.onconnect.api.connectivity.ble.EXTRA_DATA");
                String s_data = Utils.byteArrayToHexString(data, true);
                Log.i(TAG, "[BLE - DATA - READ] : " + s_data);
                if (mDataListener != null && data != null && data.length > 0) {
                    String string = Utils.byteArrayToHexString(data, true);
                    Log.d(TAG, "LOG : STRING DATA = " + string);
                    mDataListener.onReceiveData(data);
                }
            } else if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_DATA_WRITE".equals(action)) {
                if (BLE_Const.DEBUG) {
                    Log.i("com.pririlio.onconnect.api.connectivity.ble.ACTION_DATA_WRITE");
                }
                byte[] data = intent.getByteArrayExtra("com.pririlio.onconnect.api.connectivity.ble.EXTRA_DATA");
                String s_data = Utils.byteArrayToHexString(data, true);
                Log.i(TAG, "[BLE - DATA - WRITE] : " + s_data);
                // Passes back the bytes the service reports as written, under the same non-empty
                // rule as reads.
                if (mDataListener != null && data != null && data.length > 0) {
                    mDataListener.onSendingData(data);
                }
            } else if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_DESCRIPTOR_WRITE".equals(action)) {
                if (BLE_Const.DEBUG) {
                    Log.i("com.pririlio.onconnect.api.connectivity.ble.ACTION_GATT_DESCRIPTOR_WRITE");
                }
                // Sends onConnect, a separate callback from the onConnected sent on service
                // discovery, and then tells the initialisation listener.
                if (mDeviceListener != null) {
                    mDeviceListener.onConnect();
                }
                if (mInitialisationListener != null) {
                    mInitialisationListener.onWriteDescriptor();
                }
            } else if ("com.pririlio.onconnect.api.connectivity.ble.ACTION_DATA_CHANGED".equals(action)) {
                if (BLE_Const.DEBUG) {
                    Log.i("com.pririlio.onconnect.api.connectivity.ble.ACTION_DATA_CHANGED");
                }
                byte[] data = intent.getByteArrayExtra("com.pririlio.onconnect.api.connectivity.ble.EXTRA_DATA");
                String s_data = Utils.byteArrayToHexString(data, true);
                Log.i(TAG, "[BLE - DATA - CHANGED] : " + s_data);
                // Changed values reach the same onReceiveData as reads, so the listener cannot
                // tell the two apart.
                if (mDataListener != null && data != null && data.length > 0) {
                    mDataListener.onReceiveData(data);
                }
            }
        }

        public void registerBroadcast(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 a normal context receiver is used, and RECEIVER_NOT_EXPORTED keeps
                // other apps from delivering these actions to it.
                context.registerReceiver(this, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Below API 33 the events come as the app's local broadcasts (see
                // BluetoothLeService), which no other app can send.
                LocalBroadcastManager.getInstance(context).registerReceiver(this, makeGattUpdateIntentFilter());
            }
            isRegister = true;
        }

        public void unRegisterBroadcast(Context context) {
            if (isRegister) {
                // Chooses the mechanism by the same SDK test as registerBroadcast, so the receiver
                // is removed from where it was registered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.unregisterReceiver(this);
                } else {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                }
                isRegister = false;
            }
        }
    }
}
