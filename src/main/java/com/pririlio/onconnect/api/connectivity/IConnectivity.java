/*
 * Defines a device connection transport that Android code drives through one object. init takes a
 * Context plus a device listener and a data listener. listAvailableDevice and stopLeScan run a
 * scan whose results arrive on IScanDeviceListener. connect and disconnect manage the link.
 * Connection state is reported through IDeviceListener, and raw bytes sent or received go to
 * IDataTransfert. Because the interface extends Serializable, each implementation is Serializable.
 */
package com.pririlio.onconnect.api.connectivity;

import android.content.Context;

import com.pririlio.onconnect.api.device.GDeviceInfo;

import java.io.Serializable;

public interface IConnectivity extends Serializable {

    /**
     * connect device
     */
    public void connect(GDeviceInfo info);

    /**
     * disconnect device
     */
    public boolean disconnect();

    /**
     * init
     */
    public void init(Context context, IDeviceListener deviceListener, IDataTransfert dataListener);

    /**
     * stop all
     */
    public void stop();

    /**
     * Listener scan devices
     */
    public interface IScanDeviceListener {
        public void onError(int code, String message);

        public void onDeviceFound(String name, String address, String model);

        public void onFinishScan();
    }

    /**
     * Listener device
     */

    public interface IDeviceListener {
        //initialisation error
        public static final int ERR_INIT = -1;

        /**
         * These codes are negative like ERR_INIT and are declared next to onError, whose first
         * argument is an int code.
         */
        public static final int ERR_BLUETOOTH_IS_OFF = -2;
        public static final int ERR_CONNECT_TIMEOUT = -3;
        public static final int ERR_CONNECT = -4;

        public void onError(int code, String message);

        public void onDisconnect();

        public void onConnecting();

        public void onConnected();

        public void onConnect();

        public void onReady();
    }

    /**
     * Listener data transfer
     */
    public interface IDataTransfert {
        public void onReceiveData(byte[] value);

        public void onSendingData(byte[] value);
    }

    public IDeviceListener getDeviceListener();

    /**
     * Has a single callback, onWriteDescriptor; an implementation receives it through
     * setInitialisationListener.
     */
    public interface IInitialisationListener {

        public void onWriteDescriptor();

    }


    /**
     * Replaces the data listener passed to init; setDeviceListener does the same for the device
     * listener.
     */
    public void setDataListener(IDataTransfert data);

    public void setDeviceListener(IConnectivity.IDeviceListener deviceListener);

    public boolean isSupported(Context context);

    /**
     * Starts a scan; results come back through IScanDeviceListener.
     */
    public void listAvailableDevice(IScanDeviceListener listener, boolean scanForever);

    /**
     * Ends a scan started by listAvailableDevice, including one started with scanForever set.
     */
    public void stopLeScan();

    public void sendData(String data);

    public int getType();

    public void readData();

    public String getFullName();

    public void setInitialisationListener(IInitialisationListener initialisationListener);

    /**
     * Each of these three calls takes a characteristic by its name as a string.
     */
    public void initIndicate(String characteristicName);

    public void initNotify(String characteristicName);

    public void initRead(String characteristicName);

    public void initNotification();

    /**
     * These getters return void, so any value they fetch can only come back through a callback,
     * not as a return value.
     */
    public void getFirmwareVersion();

    public void getSerialNumber();

    public void getHardwareVersion();

    public void getManufactureName();

    public void getSoftwareVersion();

    public void sendDataOnMove(String data);

    /**
     * When the flag is set, the implementation also stops and unbinds its service.
     */
    public void unregisterBroadcast(boolean unBindService);

    /**
     * Reports connection state synchronously, unlike the listener callbacks.
     */
    public boolean isConnected();

    public String getName();
}
