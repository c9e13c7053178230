package com.pririlio.onconnect.application;

import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.model.Activity;

import java.util.List;

/**
 * Hands activity lists from one screen to the next: the activity headers read from the watch
 * (for the list of sessions to transfer) and the activities read from the server (for the
 * training history). Not android.app.ActivityManager.
 */
public class ActivityManager {

    /**
     * Created on the first getInstance call, it lives as long as the process.
     */
    private static ActivityManager sInstance;

    private List<GActivity> mListGActivity;
    private List<Activity> mListActivity;

    private ActivityManager() {
    }

    /**
     * synchronized so that two threads calling first cannot create two instances.
     */
    public static synchronized ActivityManager getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityManager();
        }
        return sInstance;
    }

    /**
     * Headers of the activities stored on the watch, as PairingProductActivity read them.
     */
    public List<GActivity> getListGActivity() {
        // null until set. This is the list that was handed in, not a copy.
        return mListGActivity;
    }

    public void setListGActivity(List<GActivity> listGActivity) {
        mListGActivity = listGActivity;
    }

    /**
     * Activities of the user as the server listed them.
     */
    public List<Activity> getListActivity() {
        return mListActivity;
    }

    public void setListActivity(List<Activity> listActivity) {
        mListActivity = listActivity;
    }
}
