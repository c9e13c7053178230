/*
 * Holds the standard Bluetooth client characteristic configuration descriptor UUID.
 */
package com.pririlio.onconnect.api.connectivity.ble;

/**
 * Implementation of GATT attributes
 *
 */

public class GattAttributes {

    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
