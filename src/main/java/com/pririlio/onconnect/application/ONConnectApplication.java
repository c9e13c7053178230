package com.pririlio.onconnect.application;

import com.pririlio.onconnect.AnalyticsApplication;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.apiexternal.ExternalAPI;

/**
 * Application object of the app: keeps in memory the signed-in user, the device being worked
 * with, the Strava client, whether a background scale sync was started and the last home
 * screen shown. Nothing here is persisted; it lives as long as the process.
 */
public class ONConnectApplication extends AnalyticsApplication {

    /**
     * Run mode read by the screens: 3 turns on WebView debugging, 4 to 7 hide the rating
     * prompt. OnConnectAPI.initConfig receives it too.
     */
    public static int mode = 0;

    /**
     * Each of these fields stays null until its setter runs, and all of them are lost with the
     * process.
     */
    private GUser mUser;
    private IGActivityDevice mCurrentDevice;
    private GDeviceInfo mCurrentDeviceInfo;
    private ExternalAPI<?> mStravaAPI;
    /**
     * Starts false in every new process, so the scale search is started again after a restart.
     */
    private boolean mSynchro = false;
    /**
     * Class name of the last screen whose name contains "Home"; "" until one has started.
     */
    private String mCurrentHome = "";

    /**
     * The signed-in user, or null. (Not getUser(): Context already has a getUser().)
     */
    public GUser getCurrentUser() {
        return mUser;
    }

    public void setUser(GUser user) {
        mUser = user;
    }

    public IGActivityDevice getCurrentDevice() {
        return mCurrentDevice;
    }

    public void setCurrentDevice(IGActivityDevice device) {
        mCurrentDevice = device;
    }

    public GDeviceInfo getCurrentDeviceInfo() {
        return mCurrentDeviceInfo;
    }

    public void setCurrentDeviceInfo(GDeviceInfo deviceInfo) {
        mCurrentDeviceInfo = deviceInfo;
    }

    public ExternalAPI<?> getStravaAPI() {
        return mStravaAPI;
    }

    public void setStravaAPI(ExternalAPI<?> stravaAPI) {
        mStravaAPI = stravaAPI;
    }

    /**
     * True once the background scale search was started in this process (LaunchActivity).
     */
    public boolean isSynchro() {
        return mSynchro;
    }

    public void setSynchro(boolean synchro) {
        mSynchro = synchro;
    }

    public String getCurrentHome() {
        // Starts as "", not null, so it can be compared before any home screen has started.
        return mCurrentHome;
    }

    public void setCurrentHome(String currentHome) {
        mCurrentHome = currentHome;
    }
}
