/*
 * Callbacks reporting a BLE link as connecting, connected to a device, and dropped.
 */
package com.pririlio.onconnect.api.connectivity.rxble;

import android.bluetooth.BluetoothDevice;

public interface IRxConnectionListener {
	
	void onConnecting();
	
	void onConnected(BluetoothDevice aDevice);

	void onDisconnected();
}
