/*
 * Builds a device object from a device type code, a protocol name and a connectivity name. The
 * protocol is chosen again on every call, while the connectivity is chosen only on the first call
 * that sets it and is then shared by every later device. Names are matched exactly, and any
 * unknown protocol, connectivity or type raises a plain Exception.
 */
package com.pririlio.onconnect.api.device;

import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.connectivity.BouchonBLE;
import com.pririlio.onconnect.api.connectivity.BouchonBLE_Invalid;
import com.pririlio.onconnect.api.connectivity.BouchonBLE_V3;
import com.pririlio.onconnect.api.connectivity.BouchonBLE_V3_Invalid;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.connectivity.ble.BLE;
import com.pririlio.onconnect.api.protocol.BLE_OnScale700;
import com.pririlio.onconnect.api.protocol.BLE_V1;
import com.pririlio.onconnect.api.protocol.BLE_V3;
import com.pririlio.onconnect.api.protocol.IProtocol;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DeviceFactory {

    // Stays set once assigned, so every later call reuses it whatever connectivityName is passed.
    private static IConnectivity aConnectivity;
    private static IProtocol aProtocol;
    // Overwritten by each successful call; earlier returned devices keep their own references.
    private static IGActivityDevice<IConnectivity, IProtocol> instance;

    public static IGActivityDevice getDeviceStr(int deviceType, String protocolName, String connectivityName)
            throws Exception {
        // The names are compared with equals, so a null protocolName throws NullPointerException
        // and matching is case-sensitive. BLE_V3 comes from getInstance, while the other two
        // protocols are built fresh on each call.
        if (protocolName.equals("BLE_V1")) {
            aProtocol = new BLE_V1();
        } else if (protocolName.equals("BLE_V3")) {
            aProtocol = BLE_V3.getInstance();
        } else if (protocolName.equals("BLE_OnScale700")) {
            aProtocol = new BLE_OnScale700();
        } else {
            throw new Exception("Unknows or unsupported protocole name : " + protocolName);
        }
        // connectivityName is read only while aConnectivity is null; afterwards it is neither used
        // nor checked, so an unknown name passes silently.
        if (aConnectivity == null
                ) {
            if (connectivityName.equals("BLE")) {
                aConnectivity = BLE.getInstance();
            } else if (connectivityName.equals("BLE_Bouchon")) {
                aConnectivity = new BouchonBLE();
            } else if (connectivityName.equals("BLE_Invalid")) {
                aConnectivity = new BouchonBLE_Invalid();
            } else if (connectivityName.equals("BLE_Bouchon_V3")) {
                aConnectivity = new BouchonBLE_V3();
            } else if (connectivityName.equals("BLE_V3_Invalid")) {
                aConnectivity = new BouchonBLE_V3_Invalid();
            } else {
                throw new Exception("Unknows or unsupported connectivity name : " + connectivityName);
            }
        }
        // aProtocol and aConnectivity are already stored here, so an unknown deviceType still
        // leaves them replaced. Example: (2000, "BLE_V3", "BLE") on a first call gives an
        // OnMove200 over BLE.getInstance() with BLE_V3.getInstance().
        if (OnMove200.ONMOVE200_TYPE == deviceType) {
            instance = new OnMove200<>(aConnectivity, aProtocol);
        } else if (OnScale700.ONSCALE700_TYPE == deviceType) {
            instance = new OnScale700<>(aConnectivity, aProtocol);

        } else {
            throw new Exception("Unknows or unsupported model type : " + deviceType);
        }

        return instance;
    }

    // Unknown type codes map to an empty string rather than null.
    public static String getDeviceNameFromType(int type) {
        if (type == OnMove200.ONMOVE200_TYPE) {
            return OnMove200.ONMOVE200_NAME;
        } else if (type == OnScale700.ONSCALE700_TYPE) {
            return OnScale700.ONSCALE700_NAME;
        } else {
            return "";
        }
    }
}
