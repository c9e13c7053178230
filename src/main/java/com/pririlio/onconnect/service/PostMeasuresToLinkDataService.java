/*
 * Uploads the weights held by OnScale700Manager to the remote measures service and shows progress
 * in a notification. onHandleIntent posts five measures for each weight marked as a normal
 * measurement, each through synchronizeData with its own listener. Every success or final failure
 * increases nbpacketEnd and updates the notification. When it equals nbpacket, showGetWeightOk
 * marks the notification finished, sends a local broadcast chosen by the current home screen and
 * stops the service. An unauthorized reply fetches user information with the stored access token
 * and, on success, posts the same measure again.
 */
package com.pririlio.onconnect.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririlio.onconnect.R;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.linkdata.AuthentificationAsyncTask;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.linkdata.WsConst;
import com.pririlio.onconnect.api.linkdata.measures.GetUserMeasuresAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.PostUserMeasuresAsyncTask;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.WebServiceUtils;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.OnScale700Manager;
import com.pririlio.onconnect.pref.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PostMeasuresToLinkDataService extends IntentService {

    private static String TAG = PostMeasuresToLinkDataService.class.getCanonicalName();

    public static final String UPDATE_DEVICE_HOME_WEIGHT = "update-device-home-weight";

    public static final String UPDATE_HOME_WEIGHT = "update-home-weight";

    public static boolean POST_MEASURES_IN_PROGRESS = false;

    /**
     * Id of the progress notification, kept separate from the foreground notification's id 1234.
     */
    public static int NOTIFICATION_ID = 1;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    private GUser mUser;
    boolean isCanceled = false;

    /**
     * nbpacket is the number of posts expected and nbpacketEnd the number finished, whether by
     * success or by failure. Both are reset at the start of each intent.
     */
    private int nbpacket = 0;
    private int nbpacketEnd = 0;

    /**
     * Progress-bar maximum, set to six per weight in the list. For example, 2 weights give 12.
     */
    private int max = 0;

    public PostMeasuresToLinkDataService() {
        super("PostMeasuresToLinkData");
    }


    public static synchronized boolean postMeasuresInProgress() {
        return POST_MEASURES_IN_PROGRESS;
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {

        // The same minimal foreground notification as in the pairing service, required on Android
        // O and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String NOTIFICATION_CHANNEL_ID = getString(R.string.channel_id_MGC_services);
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "MGC", NotificationManager.IMPORTANCE_MIN);
                notificationManager.createNotificationChannel(notificationChannel);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = builder.setSmallIcon(R.drawable.ic_launcher)
                        .build();
                startForeground(1234, notification);
            }
        }

        nbpacket = 0;
        nbpacketEnd = 0;
        // Posts start with this user. It is replaced if an unauthorized reply leads to a
        // successful re-fetch.
        mUser = ((ONConnectApplication)getApplication()).getCurrentUser();

        if (pIntent != null) {
            List <Weight> mListWeight = OnScale700Manager.getInstance().getWeights();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            PreferenceManager myPreferenceMgr = PreferenceManager.getInstance();
            // Starts as today's date and is overwritten with each weight's own date before that
            // weight is posted.
            String mDateGetDevice = simpleDateFormat.format(new Date());

            if(mListWeight != null){
                max = mListWeight.size() * 6;
            } else{
                max = 0;
            }

            if ((mListWeight != null) && (mListWeight.size() > 0)) {
                // Notification objects are only built when there are weights, and
                // incrementNotification and showGetWeightOk rely on them.
                initialyzeNotifcation();
                // Counts five measures per weight the normal-measurement check below lets through.
                nbpacket = 0;
                // Every post is counted before any request is sent, so an early callback cannot
                // make nbpacketEnd reach a count that is still being built.
                for (Weight weight : mListWeight) {
                    if (weight.ismNormalMeasurementData()) nbpacket += 5;
                }

                for(Weight weight : mListWeight){
                    if(weight.ismNormalMeasurementData()){
                        if(weight.getDate() == null){
                            // A weight with no date is stamped with now, so its measures are
                            // posted under today.
                            weight.setDate(new Date());
                        }
                        // Each weight's measures are posted under the day it was taken.
                        mDateGetDevice = simpleDateFormat.format(weight.getDate());

                        // Bone mass is turned into a percentage of body weight, for example 3 kg
                        // bone over 75 kg gives 4.0. A zero weight gives infinity or NaN. The
                        // weight keeps the percent, which is how the home screens read it.
                        float percentBone = weight.getmBoneDensity() / weight.getmWeight() * 100;
                        weight.setmBoneDensity(percentBone);

                        if(BLE_Const.DEBUG){
                            Log.i(TAG, "Weight = " + Math.round(weight.getmWeight() * 100));
                            Log.i(TAG, "Body fat ratio = " + Math.round(weight.getmBodyFatRatio()));
                            Log.i(TAG, "Basal metabolism = " + Math.round(weight.getmBasalMetabolism()));
                            Log.i(TAG, "Body muscle percent = " + Math.round(weight.getmMuscleMassRatio()));
                            Log.i(TAG, "Body bone percent = " + Math.round(percentBone));
                            Log.i(TAG, "Body water percent = " + Math.round(weight.getmBodyWaterRatio()));
                        }

                        // measure types: weight, fat, muscle, bone, water
                        synchronizeData(GetUserMeasuresAsyncTask.UNITID_WEIGHT_G, Math.round(weight.getmWeight() * 1000), mDateGetDevice);
                        synchronizeData(GetUserMeasuresAsyncTask.UNITID_BODY_FAT_PERCENT, Math.round(weight.getmBodyFatRatio()), mDateGetDevice);
                        synchronizeData(GetUserMeasuresAsyncTask.UNITID_BODY_MUSCLE_PERCENT, Math.round(weight.getmMuscleMassRatio()), mDateGetDevice);
                        synchronizeData(GetUserMeasuresAsyncTask.UNITID_BODY_BONE_PERCENT, Math.round(percentBone), mDateGetDevice);
                        synchronizeData(GetUserMeasuresAsyncTask.UNITID_BODY_WATER_PERCENT, Math.round(weight.getmBodyWaterRatio()), mDateGetDevice);
                    }
                }
                // The last list element is saved whether or not it was posted. If it is a normal
                // measurement, it already holds the percentage bone value.
                myPreferenceMgr.saveLastWeight(mListWeight.get(mListWeight.size()-1));
                // With no normal weight nothing is posted, so the run ends here.
                if (nbpacket == 0) {
                    showGetWeightOk();
                }
            }
            // The manager's list is cleared at the end of each intent, whether or not anything was
            // posted.
            OnScale700Manager.getInstance().setWeights(null);
        }
    }


    /**
     * value arrives as a float holding an already rounded number and is rounded again into a
     * string. For example, 72350 is sent as "72350".
     */
    private void synchronizeData(final String unitId, final float value, final String dateMesure) {
        try {
            // Each post ends in one nbpacketEnd increment, on success or on final error. An
            // unauthorized error defers that increment until the user fetch fails or the retried
            // post finishes.
            LinkData.postUserMeasure(mUser, unitId, "" + Math.round(value), dateMesure, new PostUserMeasuresAsyncTask.IPostUserMeasuresListener() {

                @Override
                public void onRequestSuccess() {
                    nbpacketEnd++;
                    incrementNotification();
                    // Completion is an equality test, so the finished state fires only on the call
                    // that brings both counts level.
                    if(nbpacket == nbpacketEnd){
                        showGetWeightOk();
                    }
                }

                @Override
                public void onRequestError(int errorType, String msg) {
                    Log.e(TAG, "onRequestError --> errorType = " + errorType + " --- msg = " + msg);

                    if (errorType == WsConst.ERROR_UNAUTHORIZED_ACCESS) {
                        WebServiceUtils.getUserInformation(PostMeasuresToLinkDataService.this, PreferenceManager.getInstance().getPririlioAccessToken(), new AuthentificationAsyncTask.IAuthentListener() {

                            @Override
                            public void onRequestSuccess(GUser pUser) {
                                mUser = pUser;
                                // The application user and the preferences are refreshed before
                                // the retry, so the retried post uses the new user.
                                saveUserInformation(mUser);
                                synchronizeData(unitId, value, dateMesure);
                            }

                            @Override
                            public void onRequestError(String msg) {
                                isCanceled = true;
                                nbpacketEnd++;
                                incrementNotification();
                                if(nbpacket == nbpacketEnd){
                                    showGetWeightOk();
                                }
                            }
                        });
                    } else {
                        isCanceled = true;
                        nbpacketEnd++;
                        incrementNotification();
                        if(nbpacket == nbpacketEnd){
                            showGetWeightOk();
                        }
                    }
                }
            });

        } catch (Exception e) {
            // A thrown exception skips the counting and finishes the whole run at once.
            isCanceled = true;
            showGetWeightOk();
        }
    }

    /**
     * Sets the user on the application. A non-null user has its preferences loaded, and 121 is set
     * as its default sport for 2000 when none is stored (-1). A null user has its preferences
     * closed instead.
     */
    protected void saveUserInformation(GUser pUser) {
        ((ONConnectApplication)getApplication()).setUser(pUser);
        if (pUser != null) {
            PreferenceManager.getInstance().loadUserPref(getApplicationContext(), pUser);

            if (PreferenceManager.getInstance().getDefautSportId(2000)==-1) {
                PreferenceManager.getInstance().setDefautSportId(2000, 121);
            }

        } else {
            PreferenceManager.getInstance().closeUserPref(getApplicationContext(), pUser);
        }
    }

    private void initialyzeNotifcation() {
        mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText("Synchronisation en cours")
                .setSmallIcon(R.drawable.ic_launcher);

        mBuilder.setProgress(max, 0, false);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void incrementNotification() {
        // Progress is shown as the count of finished posts out of max.
        mBuilder.setProgress(max, nbpacketEnd, false);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void showGetWeightOk() {
        // A progress of 0 and 0 removes the bar, and the text switches to the finished string.
        mBuilder.setContentText(getString(R.string.SynchronizeFinish))
                .setProgress(0, 0, false);

        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

        Log.d("sender", "Broadcasting message");

        // A current home whose name contains HomeActivity receives UPDATE_HOME_WEIGHT. Any other
        // home receives UPDATE_DEVICE_HOME_WEIGHT.
        if (((ONConnectApplication)getApplication()).getCurrentHome().contains("HomeActivity")) {
                Intent intent = new Intent(UPDATE_HOME_WEIGHT);
                intent.putExtra("message", "Synchronize activity!");
                LocalBroadcastManager.getInstance(PostMeasuresToLinkDataService.this).sendBroadcast(intent);
            } else {
                Intent intent = new Intent(UPDATE_DEVICE_HOME_WEIGHT);
                intent.putExtra("message", "Synchronize activity!");
                LocalBroadcastManager.getInstance(PostMeasuresToLinkDataService.this).sendBroadcast(intent);
            }
        // The service stops here on completion, including the case where no normal weight was
        // posted.
        stopSelf();
    }


}
