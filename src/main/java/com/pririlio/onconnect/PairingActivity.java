/*
 * Runs a chain of checks before device pairing can start, then opens the right screen. Both entry
 * methods ask the device's connection whether this phone supports it, whether the Bluetooth
 * adapter is on, and whether the battery is low while unplugged. The first failed check shows an
 * alert or the system Bluetooth prompt, and the method stops there. When every check passes, any
 * scale pairing or synchronisation flagged as running is cancelled and the next screen is started.
 * Any exception thrown inside either method is logged and swallowed, so callers never see it.
 */
package com.pririlio.onconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.service.PairingOnScaleService;
import com.pririlio.onconnect.service.SynchronizeOnScaleService;
import com.pririlio.onconnect.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Both entry points are protected, so subclasses decide when pairing is launched and with which
 * device parameters.
 */
public class PairingActivity extends NavigationActivity {

    /**
     * Request code sent with the system Bluetooth-enable prompt by both methods.
     */
    private final static int REQUEST_ENABLE_BT = 1;

    protected void launchAppairage(String name, List<String> idServices, Integer deviceType, String connection, String protocol, int nextScreen, boolean finish) {
        // Short form with findNewDevice false and checkDevice true, so the destination depends
        // only on whether a last device of this type is stored.
        launchAppairage(name, idServices,deviceType,connection,protocol,nextScreen,false, finish, true);
    }

    protected void launchAppairage(String name, List<String> idServices, Integer deviceType, String connection, String protocol, int nextScreen, boolean findNewDevice, boolean finish, boolean checkDevice) {
        try {
            // A device object is built from type, protocol and connection only to query its
            // connection support; when unsupported, no Bluetooth or battery check runs.
            if (!DeviceFactory.getDeviceStr(deviceType, protocol, connection).getConnection().isSupported(getApplicationContext())) {
                PririlioAlertDialog dialogAlert = new PririlioAlertDialog(this);
                dialogAlert.showBluetoothNotAvailable(SystemUtil.getDeviceType(this));
            } else {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(this.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = bluetoothManager.getAdapter();
                if (adapter.isEnabled()) {
                    float levelBatteryPourcent = SystemUtil.getBatteryLevel(this);
                    boolean isCharging = SystemUtil.isBatteryConnected(this);
                    // Blocks only when unplugged and strictly under 15: level 10 unplugged shows
                    // the alert, level 10 while charging passes, level 15 unplugged passes.
                    if (!isCharging && levelBatteryPourcent < 15f) {
                        PririlioAlertDialog dialogAlert = new PririlioAlertDialog(this);
                        dialogAlert.showLowBattery(SystemUtil.getDeviceType(this));
                    } else {
                        PreferenceManager preferenceManager = PreferenceManager.getInstance();
                        GUser user = ((ONConnectApplication) getApplication()).getCurrentUser();
                        if (user != null) {
                            // The signed-in user's preferences are loaded first so the
                            // default-sport check and getLastDevice read that user's values; -1
                            // means no default sport, which is then filled with the OnMove200
                            // default.
                            preferenceManager.loadUserPref(this, user);
                            if (preferenceManager.getDefautSportId(OnMove200.ONMOVE200_TYPE) == -1) {
                                preferenceManager.setDefautSportId(OnMove200.ONMOVE200_TYPE, OnMove200.ONMOVE200_DEFAULT_SPORT_ID);
                            }
                        }
                        // Static flags shared with the scale services; a running pairing or
                        // synchronisation is cancelled before the new screen starts.
                        if (PairingOnScaleService.PAIRING_IN_PROGRESS) {
                            PairingOnScaleService.cancelOperation();
                        }
                        if (SynchronizeOnScaleService.SYNCHRONIZE_IN_PROGRESS) {
                            SynchronizeOnScaleService.cancelOperation();
                        }

                        // && binds tighter than ||, so this reads (last device stored and not
                        // finding a new one) or checkDevice false; e.g. checkDevice false always
                        // opens PairingProductActivity, while findNewDevice true with checkDevice
                        // true opens the help screen even if a device is stored.
                        if (preferenceManager.getLastDevice(deviceType) != null && !findNewDevice || !checkDevice) {
                            Intent intent = new Intent(this, PairingProductActivity.class);
                            intent.putExtra("PARAM_FIND_NEW_DEVICE_BL", findNewDevice);
                            intent.putExtra("PARAM_FIND_DEVICE_TYPE", deviceType);
                            intent.putExtra("PARAM_FIND_DEVICE_PROTOCOL", protocol);
                            intent.putExtra("PARAM_FIND_DEVICE_CONN", connection);
                            intent.putExtra("PARAM_FIND_DEVICE_NAME", name);
                            // The cast needs idServices to be an ArrayList or null; any other List
                            // throws ClassCastException, which the catch below logs, and no screen
                            // is started.
                            intent.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) idServices);
                            intent.putExtra("PARAM_NEXT_SCREEN", nextScreen);
                            startActivity(intent);
                            // With finish set, this screen closes after starting the next, so back
                            // does not return here.
                            if (finish) {
                                finish();
                            }
                        } else {
                            Intent intent = new Intent(this, HelpAppairageActivity.class);
                            intent.putExtra("PARAM_FIND_DEVICE_TYPE", deviceType);
                            intent.putExtra("PARAM_FIND_DEVICE_PROTOCOL", protocol);
                            intent.putExtra("PARAM_FIND_DEVICE_CONN", connection);
                            intent.putExtra("PARAM_FIND_DEVICE_NAME", name);
                            intent.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) idServices);
                            intent.putExtra("PARAM_NEXT_SCREEN", nextScreen);
                            // The help screen gets the same extras except the find-new-device
                            // flag, plus first-scan mode.
                            intent.putExtra("PARAM_MODE_SCREEN", HelpAppairageActivity.MODE_FIRST_SCAN);
                            startActivity(intent);
                            if (finish) {
                                finish();
                            }
                        }
                    }
                } else {
                    // With Bluetooth off, the method only shows the system prompt and returns
                    // without pairing.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            }
        } catch (Exception e) {
            Log.e("Error retrieving device information...");
            e.printStackTrace();
        }
    }

    /**
     * Same support, Bluetooth and battery checks, fixed to the OnScale700 over BLE; it skips the
     * user-preference step, always opens SynchronizeActivity in not-first-weight mode and never
     * finishes this screen.
     */
    protected void launchPairingOnScale() {
        try {
            if (!DeviceFactory.getDeviceStr(OnScale700.ONSCALE700_TYPE, "BLE_OnScale700", "BLE").getConnection().isSupported(getApplicationContext())) {
                PririlioAlertDialog dialogAlert = new PririlioAlertDialog(this);
                dialogAlert.showBluetoothNotAvailable(SystemUtil.getDeviceType(this));
            } else {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(this.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = bluetoothManager.getAdapter();
                if (adapter.isEnabled()) {
                    float levelBatteryPourcent = SystemUtil.getBatteryLevel(this);
                    boolean isCharging = SystemUtil.isBatteryConnected(this);
                    if (!isCharging && levelBatteryPourcent < 15f) {
                        PririlioAlertDialog dialogAlert = new PririlioAlertDialog(this);
                        dialogAlert.showLowBattery(SystemUtil.getDeviceType(this));
                    } else {
                        if (PairingOnScaleService.PAIRING_IN_PROGRESS) {
                            PairingOnScaleService.cancelOperation();
                        }
                        if (SynchronizeOnScaleService.SYNCHRONIZE_IN_PROGRESS) {
                            SynchronizeOnScaleService.cancelOperation();
                        }
                        Intent intent = new Intent(this, SynchronizeActivity.class);
                        intent.putExtra("PARAM_FIND_DEVICE_TYPE", OnScale700.ONSCALE700_TYPE);
                        intent.putExtra(SynchronizeActivity.PARAM_MODE_SCREEN, SynchronizeActivity.MODE_NOT_FIRST_WEIGHT);
                        startActivity(intent);
                    }
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            }
        } catch (Exception e) {
            Log.e("Error retrieving device information...");
            e.printStackTrace();
        }
    }

}
