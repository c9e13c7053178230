package com.pririlio.onconnect.api.connectivity.rxble;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.connectivity.ble.BleScannerUtils;
import com.pririlio.onconnect.api.utils.Log;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

/**
 * Singleton class
 * Low level BLE (library is RxAndroidBle) connector
 */
public class ImplRxAndroidBleConnector {
    public static final String TAG = ImplRxAndroidBleConnector.class.getSimpleName();

    //singleton
    private static ImplRxAndroidBleConnector instance;

    //context given at creation
    private Context mContext;

    //listeners
    private IRxConnectionListener mRxConnectionListener;
    private IConnectivity.IDataTransfert mRxDataTransfert;
    private IConnectivity.IScanDeviceListener scanDeviceListener;

    //Rx
    private RxBleClient rxBleClient;
    private Subscription connectedSubscription;
    private RxBleConnection connection;

    //Mac address of the connected device
    private String connectedMacAddress;

    //Running scan, null when no scan is running
    private Subscription scanSubscription;

    /**
     * Lazily creates the single instance; the context is used only on the first call and later
     * contexts are ignored. Not synchronized, so concurrent first calls could create two
     * instances.
     */
    public static ImplRxAndroidBleConnector getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new ImplRxAndroidBleConnector(context);
        }
        return instance;
    }

    private ImplRxAndroidBleConnector(@NonNull Context context) {
        mContext = context;
        initRxClientOnce(context);
    }

    /**
     * Replaces both listeners at once; passing null for either clears it.
     */
    public void setListener(IRxConnectionListener rxConnectionListener, IConnectivity.IDataTransfert rxDataTransfert) {
        mRxConnectionListener = rxConnectionListener;
        mRxDataTransfert = rxDataTransfert;
    }

    /**
     * Create Client
     */
    private void initRxClientOnce(@NonNull Context context) {
        Log.d(TAG, "initRxClientOnce");
        if (rxBleClient == null) {
            rxBleClient = RxBleClient.create(context);
        }
    }

    /**
     * List devices
     */
    public boolean listDevices(@NonNull final IConnectivity.IScanDeviceListener listener) {
        //keep the listener for scan results
        this.scanDeviceListener = listener;
        //not already scanning
        if (!isScanning()) {
            // Results are observed on the main thread, so scanDeviceListener, the listener of
            // the latest call, is called there.
            scanSubscription = rxBleClient.scanBleDevices()
                    .observeOn(AndroidSchedulers.mainThread())
                    // Unsubscribe when subscription terminate (if error, or scan stop, unsubscribe will be called and clear will also)
                    .doOnUnsubscribe(new Action0() {
                        @Override
                        public void call() {
                            // Resets scanSubscription to null whenever the scan ends, by error or
                            // by stopScanIfRunning, so isScanning() reports false and the next
                            // listDevices starts a new scan.
                            clearScanSubscription();
                        }
                    })
                    .subscribe(new Subscriber<RxBleScanResult>() {
                        @Override
                        public void onCompleted() {
                            //Cf doOnUnSubscribe
                        }

                        @Override
                        public void onError(Throwable e) {
                            //error
                            if (scanDeviceListener != null) {
                                // The code 1 is the only error code this scan reports.
                                scanDeviceListener.onError(1, "Error scan");
                            }
                        }

                        @Override
                        public void onNext(RxBleScanResult rxBleScanResult) {
                            //Found one ?
                            if (rxBleScanResult != null && scanDeviceListener != null) {
                                final RxBleDevice bleDevice = rxBleScanResult.getBleDevice();
                                if (bleDevice != null) {
                                    final BleScannerUtils.BleAdvertisedData parsedAdvData = BleScannerUtils.parseAdertisedData
                                            (rxBleScanResult.getScanRecord());

                                    // The name parsed from the advertised data takes precedence
                                    // over the device name when it is not null.
                                    String deviceName = bleDevice.getName();

                                    if (parsedAdvData != null) {
                                        if (parsedAdvData.getName() != null) {
                                            deviceName = parsedAdvData.getName();
                                        }
                                    }

                                    if (deviceName != null) {
                                        if (scanDeviceListener != null) {
                                            // deviceName, chosen as above, is the name passed on
                                            scanDeviceListener.onDeviceFound(deviceName,
                                                    bleDevice
                                                            .getMacAddress(), "");
                                        }

                                    }
                                }
                            }
                        }
                    });

        }
        // Always true, even when a scan was already running and only the listener was replaced.
        return true;
    }

    /**
     * is connected
     */
    public boolean isConnected() {
        // connectedMacAddress is never assigned in this class: no device is connected through it.
        return connectedMacAddress != null && rxBleClient.getBleDevice(connectedMacAddress).getConnectionState() ==
                RxBleConnection.RxBleConnectionState.CONNECTED;
    }


    /**
     * Stop scan if one is running
     */
    public void stopScanIfRunning() {
        // Unsubscribing triggers the doOnUnsubscribe action, which clears scanSubscription.
        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            Log.d(TAG, "Stop Scan");
            scanSubscription.unsubscribe();
        }
    }

    /**
     * clear the scanSubScription that has been stopped
     */
    private void clearScanSubscription() {
        Log.d(TAG, "Clear Scan Subscription");
        scanSubscription = null;
    }

    public boolean isScanning() {
        //not running or unsubscribed
        return (scanSubscription != null && !scanSubscription.isUnsubscribed());
    }

}
