/*
 * Holds one GATT link at a time and turns the Android GATT callbacks into intents. initialize must
 * first find an enabled adapter; connect then closes any earlier link, arms a timeout on the main
 * looper and calls connectGatt. On connection the callback starts service discovery, and
 * onServicesDiscovered cancels the timeout. Reads, writes and descriptor writes look their
 * characteristic up among the discovered services, so they do something only after discovery; each
 * result comes back later through the callback. mBluetoothGatt, mConnected and mWrittenData are
 * shared between the public calls and the callbacks.
 */
package com.pririlio.onconnect.api.connectivity.ble;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririlio.onconnect.R;
import com.pririlio.onconnect.api.utils.Log;

import java.util.UUID;

/**
 * Service holding the GATT connection to one device. Every GATT event is sent back as a broadcast
 * (see BLE's receiver), with the bytes read, written or notified in EXTRA_DATA.
 */
@SuppressWarnings("deprecation")
public class BluetoothLeService extends Service {

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Every action and the extra share this prefix, so receivers must match the full strings
     * below.
     */
    private static final String PREFIX = "com.pririlio.onconnect.api.connectivity.ble.";

    /**
     * Sent only by initialize, when the adapter exists but is switched off.
     */
    public static final String ACTION_GATT_BLE_NOT_ACTIVATE = PREFIX + "ACTION_GATT_BLE_NOT_ACTIVATE";
    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_CONNECTING = PREFIX + "ACTION_GATT_CONNECTING";
    /**
     * Sent when a link that was up goes down, or when the device reports a disconnection with
     * GATT_SUCCESS; a link that never came up gets ACTION_GATT_ERROR_CONNECT instead.
     */
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Sent by mConnectTimeout after the GATT has already been closed, so no further events follow
     * for that attempt.
     */
    public static final String ACTION_GATT_CONNECT_TIMEOUT = PREFIX + "ACTION_GATT_CONNECT_TIMEOUT";
    public static final String ACTION_GATT_ERROR_CONNECT = PREFIX + "ACTION_GATT_ERROR_CONNECT";
    public static final String ACTION_DATA_READ = PREFIX + "ACTION_DATA_READ";
    /**
     * Carries the bytes this service last wrote (mWrittenData), not a value read back from the
     * device.
     */
    public static final String ACTION_DATA_WRITE = PREFIX + "ACTION_DATA_WRITE";
    /**
     * Notifications and indications both arrive here, with no status check.
     */
    public static final String ACTION_DATA_CHANGED = PREFIX + "ACTION_DATA_CHANGED";
    public static final String ACTION_GATT_DESCRIPTOR_WRITE = PREFIX + "ACTION_GATT_DESCRIPTOR_WRITE";
    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";

    // Standard services and characteristics (Bluetooth SIG assigned numbers)
    public static final String UUID_SERVICE_DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * Read through the get methods below; the ACTION_DATA_READ broadcast carries only the bytes,
     * not which characteristic they came from.
     */
    public static final String UUID_CHARACTERISTIC_SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String UUID_CHARACTERISTIC_HARDWARE_VERSION = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String UUID_CHARACTERISTIC_FIRMWARE_VERSION = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String UUID_CHARACTERISTIC_MANUFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String UUID_CHARACTERISTIC_SOFTWARE_VERSION = "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String UUID_SERVICE_WEIGHT_SCALE = "0000181d-0000-1000-8000-00805f9b34fb";
    public static final String UUID_CHARACTERISTIC_WEIGHT_SCALE_MEASUREMENT = "00002a9d-0000-1000-8000-00805f9b34fb";

    // The devices' own characteristics. The scale's ones sit in the weight scale service.
    public static final String UUID_SERVICE_WATCH_DATA = "6e4f1000-8c3a-4b5e-9d21-7f0a3c5e2b10";
    /** Watch data: written with commands, read (V1) or notified (V3) with the watch's frames. */
    public static final String UUID_CHARACTERISTIC_WATCH_DATA = "6e4f1001-8c3a-4b5e-9d21-7f0a3c5e2b10";
    /**
     * Written by commandCharacteristic; findCharacteristic finds it in whichever discovered
     * service holds it.
     */
    public static final String UUID_CHARACTERISTIC_SCALE_COMMAND = "6e4f2001-8c3a-4b5e-9d21-7f0a3c5e2b10";
    public static final String UUID_CHARACTERISTIC_WEIGHT_SCALE_APPEND_MEASUREMENT = "6e4f2002-8c3a-4b5e-9d21-7f0a3c5e2b10";
    public static final String UUID_CHARACTERISTIC_UPLOAD_INFORMATION = "6e4f2003-8c3a-4b5e-9d21-7f0a3c5e2b10";
    public static final String UUID_CHARACTERISTIC_INTERMEDIATE_WEIGHT_SCALE_MEASUREMENT = "6e4f2004-8c3a-4b5e-9d21-7f0a3c5e2b10";

    /** Time given to connect and discover the services before ACTION_GATT_CONNECT_TIMEOUT. */
    private static final long CONNECT_TIMEOUT = 15000;

    private static final int NOTIFICATION_ID = 1235;

    /**
     * Hands clients in the same process this very instance, so they call its methods directly.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Posts the connect timeout on the main thread, whatever thread connect was called from.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BluetoothManager mBluetoothManager;
    /**
     * Null until initialize finds an adapter; connect refuses to run while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null whenever no link is held; close is the only place that resets it.
     */
    private BluetoothGatt mBluetoothGatt;

    /** True once the link is up, until it goes down. */
    private boolean mConnected;

    /** Bytes of the last characteristic write, sent with ACTION_DATA_WRITE. */
    private byte[] mWrittenData;

    /**
     * Armed by connect and cancelled by onServicesDiscovered, a disconnection, disconnect or
     * onDestroy, so it fires only when discovery has not finished within CONNECT_TIMEOUT, even if
     * the link itself came up.
     */
    private final Runnable mConnectTimeout = () -> {
        Log.e(TAG, "Connect timeout");
        close();
        broadcast(ACTION_GATT_CONNECT_TIMEOUT, null);
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            // A STATE_CONNECTED with a non-success status matches neither branch and leaves the
            // timeout running.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                mConnected = true;
                broadcast(ACTION_GATT_CONNECTED, null);
                // The timeout keeps running until this discovery reports back.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Cancelled first so the timeout cannot close and broadcast a second time for the
                // same attempt.
                mHandler.removeCallbacks(mConnectTimeout);
                // Read before close, which clears mConnected.
                boolean wasConnected = mConnected;
                close();
                // a link that never came up is a failed connection, not a disconnection
                broadcast(wasConnected || status == BluetoothGatt.GATT_SUCCESS ? ACTION_GATT_DISCONNECTED : ACTION_GATT_ERROR_CONNECT, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Cancelled on success and failure alike, since either one ends the attempt.
            mHandler.removeCallbacks(mConnectTimeout);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                Log.e(TAG, "Services discovery failed, status=" + status);
                // The link is dropped on a failed discovery; close alone sends no
                // ACTION_GATT_DISCONNECTED.
                close();
                broadcast(ACTION_GATT_ERROR_CONNECT, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_DATA_READ, characteristic.getValue());
            } else {
                // A failed read only logs; no broadcast is sent, so a caller waiting for
                // ACTION_DATA_READ gets nothing.
                Log.e(TAG, "Read failed on " + characteristic.getUuid() + ", status=" + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reports mWrittenData, which a later write replaces; with two writes in flight
                // both callbacks would report the second one's bytes.
                broadcast(ACTION_DATA_WRITE, mWrittenData);
            } else {
                Log.e(TAG, "Write failed on " + characteristic.getUuid() + ", status=" + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcast(ACTION_DATA_CHANGED, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Sent after enable has written the client configuration descriptor; failures only
                // log.
                broadcast(ACTION_GATT_DESCRIPTOR_WRITE, null);
            } else {
                Log.e(TAG, "Descriptor write failed on " + descriptor.getCharacteristic().getUuid() + ", status=" + status);
            }
        }
    };

    //	====================================================================================================================
    //	SERVICE
    //	====================================================================================================================

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * START_NOT_STICKY: the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService from Android O: startForeground must follow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = getString(R.string.channel_id_MGC_services);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "MGC", NotificationManager.IMPORTANCE_MIN));
            // From Android O a service started with startForegroundService must call
            // startForeground soon after, or the system stops it; the minimum-importance channel
            // keeps the notification quiet.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Cancelled before close so the timeout cannot run on a destroyed service.
        mHandler.removeCallbacks(mConnectTimeout);
        close();
        super.onDestroy();
    }

    //	====================================================================================================================
    //	CONNECTION
    //	====================================================================================================================

    /**
     * Gets the Bluetooth adapter.
     *
     * @return 0 if ready, 1 no Bluetooth manager, 2 no Bluetooth adapter, 3 Bluetooth is switched off
     */
    public int initialize() {
        // The manager is cached, but the adapter is fetched again on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return 1;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return 2;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // Only this failure is broadcast; codes 1 and 2 are returned silently.
            broadcast(ACTION_GATT_BLE_NOT_ACTIVATE, null);
            return 3;
        }
        return 0;
    }

    /**
     * Connects to the device and discovers its services; ACTION_GATT_SERVICES_DISCOVERED tells
     * the link is ready, ACTION_GATT_CONNECT_TIMEOUT that it was not after CONNECT_TIMEOUT.
     */
    public void connect(String address) {
        // initialize must have returned 0 or 3 earlier; otherwise the attempt fails at once with
        // an error broadcast.
        if (mBluetoothAdapter == null || address == null) {
            Log.e(TAG, "Bluetooth not initialized or no address");
            broadcast(ACTION_GATT_ERROR_CONNECT, null);
            return;
        }
        // Any earlier GATT is closed first, so only one link is held and mConnected starts false.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        broadcast(ACTION_GATT_CONNECTING, null);
        // Removed before being posted again, so repeated connect calls leave a single pending
        // timeout.
        mHandler.removeCallbacks(mConnectTimeout);
        mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
        // From API 23 the LE transport is forced; older versions let connectGatt choose.
        // autoConnect is false, so it makes one direct attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }
    }

    /**
     * Disconnects; an established link reports ACTION_GATT_DISCONNECTED once it is down, a
     * pending connection is dropped at once.
     */
    public void disconnect() {
        mHandler.removeCallbacks(mConnectTimeout);
        if (mBluetoothGatt == null) {
            return;
        }
        // A live link is closed later by onConnectionStateChange, which broadcasts; a pending one
        // is closed here and this path sends no broadcast.
        if (mConnected) {
            mBluetoothGatt.disconnect();
        } else {
            close();
        }
    }

    /**
     * Also clears mConnected when there is no GATT, so it can run any number of times.
     */
    private void close() {
        mConnected = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    //	====================================================================================================================
    //	CHARACTERISTICS
    //	====================================================================================================================

    /**
     * Writes a command to the watch.
     */
    public void writeCharacteristic(byte[] data) {
        write(UUID_CHARACTERISTIC_WATCH_DATA, data);
    }

    /**
     * Writes a command to the scale.
     */
    public void commandCharacteristic(byte[] data) {
        write(UUID_CHARACTERISTIC_SCALE_COMMAND, data);
    }

    /**
     * Reads the watch's next frame.
     */
    public void readCharacteristic() {
        // V1 watches give their frames through reads; each one arrives as ACTION_DATA_READ.
        read(UUID_CHARACTERISTIC_WATCH_DATA);
    }

    public void getSerialNumber() {
        read(UUID_CHARACTERISTIC_SERIAL_NUMBER);
    }

    public void getHardwareVersion() {
        read(UUID_CHARACTERISTIC_HARDWARE_VERSION);
    }

    public void getFirmwareVersion() {
        read(UUID_CHARACTERISTIC_FIRMWARE_VERSION);
    }

    public void getManufactureName() {
        read(UUID_CHARACTERISTIC_MANUFACTURER_NAME);
    }

    public void getSoftwareVersion() {
        read(UUID_CHARACTERISTIC_SOFTWARE_VERSION);
    }

    /**
     * Enables the notifications of the watch's frames.
     */
    public void initNotification() {
        // V3 watches push their frames this way; they arrive as ACTION_DATA_CHANGED.
        enable(UUID_CHARACTERISTIC_WATCH_DATA, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Indications are acknowledged by the client, unlike notifications; the uuid must be one of
     * the discovered characteristics.
     */
    public void initIndicate(String uuid) {
        enable(uuid, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void initNotify(String uuid) {
        enable(uuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private void write(String uuid, byte[] data) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (characteristic != null) {
            // Stored before the write so onCharacteristicWrite can report these bytes; a missing
            // characteristic writes and broadcasts nothing.
            mWrittenData = data;
            characteristic.setValue(data);
            // Its boolean result is ignored; a write refused locally produces no callback and no
            // broadcast.
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    private void read(String uuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (characteristic != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Turns on notifications or indications of a characteristic and writes its client
     * configuration descriptor; ACTION_GATT_DESCRIPTOR_WRITE follows.
     */
    private void enable(String uuid, byte[] descriptorValue) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (characteristic == null) {
            return;
        }
        // This only enables local delivery; the device starts sending once the descriptor below is
        // written.
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            Log.e(TAG, "No client configuration descriptor on " + uuid);
            return;
        }
        descriptor.setValue(descriptorValue);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Looks the characteristic up in every discovered service.
     */
    private BluetoothGattCharacteristic findCharacteristic(String uuid) {
        // With no GATT, or before discovery has filled the services, this only logs and returns
        // null.
        if (mBluetoothGatt != null) {
            UUID id = UUID.fromString(uuid);
            // Services are searched in the order the GATT lists them, and the first one holding
            // the UUID wins.
            for (BluetoothGattService service : mBluetoothGatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(id);
                if (characteristic != null) {
                    return characteristic;
                }
            }
        }
        Log.e(TAG, "Characteristic not found : " + uuid);
        return null;
    }

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        // Below API 33 the events go as local broadcasts, out of other apps' reach (see BLE).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            sendBroadcast(intent);
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
