package com.pririlio.onconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.pririlio.onconnect.api.connectivity.ble.BLE;
import com.pririlio.onconnect.api.connectivity.ble.BluetoothLeService;
import com.pririlio.onconnect.api.connectivity.rxble.ImplRxAndroidBleConnector;
import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.protocol.BLE_V3;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SimulatedBleDevice;

/**
 * Test bench for Bluetooth LE: makes simulated devices (stubs/standin) visible to the app through
 * android.bluetooth as Robolectric shadows it. While the main looper runs, each device in range,
 * not connected and with a name to advertise advertises every 500 ms to the scan callbacks the app
 * registered (its name set on its BluetoothDevice). A GATT connection the app opens to a device in range comes up
 * 100 ms later with the device's services; what the app writes to a characteristic or to a client
 * configuration descriptor goes to the device's onWrite / onSubscribed before the app hears the
 * write is done; the device's Link.notify reaches the app's onCharacteristicChanged and
 * Link.disconnect drops the link. Reads are served from the values the device set on its
 * characteristics.
 */
final class BleBench {

    private static final long ADVERTISING_INTERVAL = 500;
    private static final long CONNECTION_DELAY = 100;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final List<SimulatedBleDevice> mInRange = new CopyOnWriteArrayList<>();
    private final List<Link> mLinks = new CopyOnWriteArrayList<>();

    private BleBench() {
    }

    /**
     * A phone with Bluetooth and location on and the location permissions granted, a fresh
     * Bluetooth stack for the app (its BLE singletons cleared, its BluetoothLeService bound when
     * asked) and these devices in range.
     */
    static BleBench install(SimulatedBleDevice... devices) {
        clearStatics(BLE.class, ImplRxAndroidBleConnector.class, DeviceFactory.class, BLE_V3.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        BleBench bench = new BleBench();
        shadowOf(bench.mAdapter).setEnabled(true);
        for (SimulatedBleDevice device : devices) {
            bench.add(device);
        }
        bench.mMain.post(bench.mAdvertising);
        return bench;
    }

    /** The device comes in range: it advertises and accepts connections. */
    void add(SimulatedBleDevice device) {
        shadowOf(remote(device)).setGattConnectionInterceptor(gatt -> mMain.postDelayed(() -> connect(device, gatt), CONNECTION_DELAY));
        mInRange.add(device);
    }

    /** The device goes out of range: it stops advertising, refuses connections and drops its link. */
    void remove(SimulatedBleDevice device) {
        mInRange.remove(device);
        for (Link link : mLinks) {
            if (link.mDevice == device) {
                link.disconnect();
            }
        }
    }

    /** True while the app holds a GATT link with the device. */
    boolean connected(SimulatedBleDevice device) {
        for (Link link : mLinks) {
            if (link.mDevice == device && link.up()) {
                return true;
            }
        }
        return false;
    }

    private BluetoothDevice remote(SimulatedBleDevice device) {
        return mAdapter.getRemoteDevice(device.address());
    }

    private final Runnable mAdvertising = new Runnable() {
        @Override
        public void run() {
            for (SimulatedBleDevice device : mInRange) {
                String name = device.name();
                if (name == null || connected(device)) {
                    continue;
                }
                BluetoothDevice remote = remote(device);
                shadowOf(remote).setName(name);
                byte[] record = device.scanRecord();
                List<BluetoothAdapter.LeScanCallback> callbacks;
                try {
                    callbacks = new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks());
                } catch (ConcurrentModificationException e) {
                    // the app's scan thread is registering: next round
                    callbacks = new ArrayList<>();
                }
                for (BluetoothAdapter.LeScanCallback callback : callbacks) {
                    callback.onLeScan(remote, -60, record);
                }
            }
            mMain.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    private void connect(SimulatedBleDevice device, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (!mInRange.contains(device) || shadow.isClosed()) {
            return;
        }
        for (BluetoothGattService service : device.services()) {
            shadow.addDiscoverableService(service);
        }
        Link link = new Link(device, gatt, shadow.getGattCallback());
        shadow.setGattCallback(link.mCallback);
        mLinks.add(link);
        shadow.notifyConnection(device.address());
    }

    /** Sets every static field of these classes back to null, as in a newly started app. */
    private static void clearStatics(Class<?>... classes) {
        try {
            for (Class<?> cls : classes) {
                for (Field field : cls.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** One GATT link between the app and a device. */
    private final class Link implements SimulatedBleDevice.Link {

        private final SimulatedBleDevice mDevice;
        private final BluetoothGatt mGatt;
        private final BluetoothGattCallback mApp;

        private Link(SimulatedBleDevice device, BluetoothGatt gatt, BluetoothGattCallback app) {
            mDevice = device;
            mGatt = gatt;
            mApp = app;
        }

        private boolean up() {
            ShadowBluetoothGatt shadow = shadowOf(mGatt);
            return shadow.isConnected() && !shadow.isClosed();
        }

        @Override
        public void notify(UUID characteristic, byte[] value) {
            byte[] copy = value.clone();
            mMain.post(() -> {
                for (BluetoothGattService service : mGatt.getServices()) {
                    BluetoothGattCharacteristic found = service.getCharacteristic(characteristic);
                    if (found != null && up()) {
                        found.setValue(copy);
                        mApp.onCharacteristicChanged(mGatt, found);
                        return;
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            mMain.post(() -> shadowOf(mGatt).notifyDisconnection(mDevice.address()));
        }

        /** The app's callback, with what the app writes handed to the device first. */
        private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                mApp.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mApp.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                mApp.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                mDevice.onWrite(characteristic.getUuid(), characteristic.getValue().clone(), Link.this);
                mApp.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                mApp.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (!Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    mDevice.onSubscribed(descriptor.getCharacteristic().getUuid(), Link.this);
                }
                mApp.onDescriptorWrite(gatt, descriptor, status);
            }
        };
    }
}
