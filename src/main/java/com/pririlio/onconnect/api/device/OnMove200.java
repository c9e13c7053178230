/*
 * Device object for the ONmove watches that runs initialisation and sends other operations to the
 * protocol and connection supplied at construction. initialyzeDevice stores the info, listener and
 * user, registers an initialisation callback and enables notifications. When the descriptor write
 * is reported, the connection's data listener is switched to the serial-number listener and the
 * serial is requested; the reply is decoded, trimmed, stored in the device info and reported as
 * success. Activity, delete, settings and fast-fix calls go to the protocol along with the
 * connection, while the user and time setters do nothing and return false.
 */
package com.pririlio.onconnect.api.device;

import android.os.Handler;
import android.os.Looper;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.protocol.IProtocol;
import com.pririlio.onconnect.api.utils.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked", "RedundantThrows"})
public class OnMove200<U extends IConnectivity, T extends IProtocol> extends ADevice<U, T> {

    private static final String TAG = OnMove200.class.getSimpleName();

    // Type code matched by DeviceFactory and by getDeviceNameFromType.
    public static final int ONMOVE200_TYPE = 2000;
    public static final int ONMOVE200_DEFAULT_SPORT_ID = 121;

    // Name that DeviceFactory.getDeviceNameFromType returns for type 2000.
    public static final String ONMOVE200_NAME = "ONmove";
    // Id strings returned by GDeviceInfo.getRealModelIdUsingModelName; note the 500 models run EU
    // "62", TW "63", CN "64".
    public static final String ONMOVE_MODELID_200_EU = "25";
    public static final String ONMOVE_MODELID_200_CN = "48";
    public static final String ONMOVE_MODELID_200_TW = "49";
    public static final String ONMOVE_MODELID_220_EU = "55";
    public static final String ONMOVE_MODELID_220_CN = "56";
    public static final String ONMOVE_MODELID_220_TW = "57";
    public static final String ONMOVE_MODELID_500_EU = "62";
    public static final String ONMOVE_MODELID_500_CN = "64";
    public static final String ONMOVE_MODELID_500_TW = "63";
    // Numeric model codes; the 500, 501 and 502 values are the prefixes that
    // GDeviceInfo.isModelSupportingElevation checks.
    public static final int ONMOVE_MODELNAME_200_EU = 200;
    public static final int ONMOVE_MODELNAME_200_CN = 201;
    public static final int ONMOVE_MODELNAME_200_TW = 202;
    public static final int ONMOVE_MODELNAME_220_EU = 220;
    public static final int ONMOVE_MODELNAME_220_CN = 221;
    public static final int ONMOVE_MODELNAME_220_TW = 222;
    public static final int ONMOVE_MODELNAME_500_EU = 500;
    public static final int ONMOVE_MODELNAME_500_CN = 501;
    public static final int ONMOVE_MODELNAME_500_TW = 502;

    // Filled once by the instance initializer of an anonymous ArrayList subclass.
    public static final List<String> ONMOVE200_BROADCAST = new ArrayList<String>() {
        {
            add("ONmove 200");
            add("ONmove 220");
            add("ONmove 500");
        }
    };

    private GUser mUser;
    private Handler handler;
    // Set only by initialyzeDevice; getId and the serial listener both read it, so calling either
    // first throws NullPointerException.
    private GDeviceInfo mDeviceInfo;
    private IInitialyzeDeviceListener mInitialyzeDeviceListener;
    private static final long serialVersionUID = -4402708165627000998L;

    public OnMove200(U connectivity, T protocol) {
        super(connectivity, protocol);
    }

    // listener for serial
    private final IConnectivity.IDataTransfert mSerialNumberListener = new IConnectivity.IDataTransfert() {
        @Override
        public void onReceiveData(byte[] data) {
            // Decoded with the platform default charset; trim then drops leading and trailing
            // characters up to U+0020.
            String serialNumber = new String(data);
            if (BLE_Const.DEBUG)
                Log.d(OnMove200.class.getSimpleName(), "SerialNumberLog: " + serialNumber);
            mDeviceInfo.setSerialNumber(serialNumber.trim());
            // Success is reported each time data arrives, with the last two arguments null.
            mInitialyzeDeviceListener.onInitialyzeSuccess(mDeviceInfo, null, null);
        }

        @Override
        public void onSendingData(byte[] data) {
        }

    };

    @Override
    public String getId() {
        return mDeviceInfo.getModelId();
    }

    @Override
    public int getType() {
        // The device type the screens pass on to DeviceFactory and the saved-device preferences.
        return ONMOVE200_TYPE;
    }

    @Override
    public boolean initialyzeDevice(IInitialyzeDeviceListener initialyzeDeviceListener,
            GDeviceInfo deviceInfo, GUser user) {
        // Stored before the descriptor step starts, because the callbacks that follow read these
        // fields. The true return only means the sequence began; the outcome arrives through the
        // listener.
        mDeviceInfo = deviceInfo;
        mInitialyzeDeviceListener = initialyzeDeviceListener;
        mUser = user;
        initialyzeDescriptor();
        return true;
    }

    /**
     * Enables the notifications; once the descriptor is written the
     * serial number is requested from the device.
     */

    public void initialyzeDescriptor() {
        // Registered before initNotification so the callback is in place when the descriptor write
        // is reported.
        getConnection().setInitialisationListener(new IConnectivity.IInitialisationListener() {

            @Override
            public void onWriteDescriptor() {
                // read the serial number just after the descriptor is written
                getSerialNumber();
            }
        });
        getConnection().initNotification();
    }

    private void getSerialNumber() {
        // Installed before the request so the reply reaches the serial listener; it replaces
        // whatever data listener the connection held.
        getConnection().setDataListener(mSerialNumberListener);
        getConnection().getSerialNumber();
    }

    @Override
    public boolean getActivityList(IGetHeaderListener getHeaderListener) {
        // The result is whatever the protocol returns for this connection.
        return getProtocol().getHeaderList(getConnection(), getHeaderListener);
    }

    @Override
    public boolean getActivityData(GActivity activity,
            IGetActivityListener getActivityListener) {
        return getProtocol().getActivity(getConnection(), activity,
                getActivityListener);
    }

    @Override
    public void connect(GDeviceInfo deviceInfo) {
        getConnection().connect(deviceInfo);
    }

    @Override
    public void stopServices() {
        getConnection().stop();
    }

    @Override
    public boolean isConnected() {
        return getConnection().isConnected();
    }

    /**
     * Ignored for ONmove
     */
    @Override
    public boolean applyUserSettings(GUser user) {
        // Does nothing and reports false.
        return false;
    }

    @Override
    public boolean deleteActivity(GActivity activity,
            IDeleteActivityListener deleteListener) {
        return getProtocol().delete(getConnection(), activity, deleteListener);
    }

    @Override
    public boolean deleteAllActivity(IDeleteActivityListener deleteListener) {
        return getProtocol().deleteAllActivity(getConnection(), deleteListener);
    }

    @Override
    public boolean disconnect() {
        // The handler is created but never used here; it is bound to the main Looper, so any
        // thread may disconnect.
        handler = new Handler(Looper.getMainLooper());
        return getConnection().disconnect();
    }

    @Override
    public boolean putDisconnect(IDisconnectDeviceListener disconnectDeviceListener) {
        // These operations are not handled for this device; each returns false without touching
        // the connection.
        return false;
    }

    @Override
    public boolean putTime() {
        return false;
    }

    @Override
    public boolean putUserInformation(String profil, int genderType,
            int age, int height) {
        return false;
    }

    @Override
    public boolean putUserName(String profil, String firstName) {
        return false;
    }

    @Override
    public boolean unBindUser(String profil) {
        return false;
    }

    @Override
    public boolean getSettings(IGetSettingsListener getSettingsListener, GDeviceInfo deviceinfo) {
        Log.d(TAG, "LOG : getSettings - getProtocol().getSettings() called");
        // The device info passed in goes to the protocol, not the one stored during
        // initialisation.
        return getProtocol().getSettings(getConnection(), deviceinfo, getSettingsListener);
    }

    @Override
    public boolean updateFastFix(IUpdateFastFixListener updateFastFixListener, byte[] dataToSend) {
        // Data is passed to the protocol as given, with no check here.
        return getProtocol().updateFastFix(getConnection(), dataToSend, updateFastFixListener);
    }

}
