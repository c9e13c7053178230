/*
 * Declares the operations an activity-tracking device exposes: connecting, sending user settings
 * and time, listing, downloading and deleting stored activities, applying an update file, and
 * reading settings. Long operations report back through the nested listener interfaces. The type
 * parameters tie each device to its own connectivity and protocol objects, which getConnection and
 * getProtocol return.
 */
package com.pririlio.onconnect.api;

import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.protocol.IProtocol;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Extending Serializable means any implementation and its non-transient fields must be
 * serializable for the object to be written out.
 */
public interface IGActivityDevice<U extends IConnectivity, T extends IProtocol>  extends Serializable{

    public String getId();

    public int getType();

    public void connect(GDeviceInfo deviceInfo);

    public boolean applyUserSettings(GUser androidUser);

    public boolean putUserName(String profil, String firstName);

    public boolean putUserInformation(String profil, int genderType, int age, int height);

    public boolean putDisconnect(IDisconnectDeviceListener listener);

    public boolean putTime();

    public boolean getActivityList(IGetHeaderListener listener);

    /**
     * The activity passed in chooses which stored record to fetch; progress and the filled
     * activity come back through the listener.
     */
    public boolean getActivityData(GActivity activity, IGetActivityListener listener);

    public boolean disconnect();

    public boolean deleteActivity(GActivity activity,IDeleteActivityListener listener);

    public boolean deleteAllActivity(IDeleteActivityListener listener);

    /**
     * The update is passed as the raw file bytes, and progress and completion arrive through the
     * listener.
     */
    public boolean updateFastFix(IUpdateFastFixListener listener, byte[] fileData);

    public boolean unBindUser(String profil);

    public boolean getSettings(IGetSettingsListener listener, GDeviceInfo deviceInfo);

    public void stopServices();

    public boolean initialyzeDevice(IInitialyzeDeviceListener listener, GDeviceInfo deviceInfo, GUser user);

    public boolean isConnected();

    public U getConnection();

    public T getProtocol();

    /**
     * Nested interfaces are implicitly public and static, so callers implement them as
     * IGActivityDevice.IGetSettingsListener and so on.
     */
    interface IGetSettingsListener{
        void onGetSettings();
        void onDeviceBusy();
        void onOperationCancel();
    }

    interface IDisconnectDeviceListener{
        void onDisconnectError();
        void onDisconnectSuccess();
    }

    interface IInitialyzeDeviceListener{
        /**
         * Success delivers the device info along with profiles keyed by string and a list of
         * weights.
         */
        void onInitialyzeSuccess(GDeviceInfo deviceInfo, Map<String, GProfil> profiles, List<Weight> weights);
        void onError(int error_code, Object error_message);
    }

    interface IGetHeaderListener {
        void onNewHeader(GActivity activity);
        void onFinishGetHeader(boolean notEmpty);
        void onOperationCancel();
    }

    interface IGetActivityListener{
        void onGetActivityProgress(int progress);
        void onFinishGetActivity(GActivity activity);
        void onOperationCancel();
    }

    interface IDeleteActivityListener{
        void onFinishDeleteActivity(boolean isSuccess);
    }

    interface IUpdateFastFixListener{
        void onUpdateProgress(int progress);
        void onFinishUpdate();
        void onOperationCancel();
    }
}
