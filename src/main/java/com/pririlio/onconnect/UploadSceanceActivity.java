/*
 * Transfers a list of activities recorded on a connected watch one at a time and uploads each to
 * the server. It can then delete the uploaded ones from the watch before disconnecting. Rows live
 * in mListActivity with two parallel lists, mTabState and mTabStateCancelled, that must stay
 * index-aligned; the adapter draws each row from its state. Control moves through callbacks:
 * startDownloadFromDevice fetches the first waiting row, GeoGetActivityListener passes the result
 * to startUpload, and the send listener marks the row and calls startDownloadFromDevice again.
 * When no row waits, showPopupDelete leads to the delete loop (deleteActivity, mListenerDeleteOne
 * and a timeout), then to a disconnect listener that opens the next screen.
 */
package com.pririlio.onconnect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.GActivityHeader;
import com.pririlio.onconnect.api.activity.GDataStream;
import com.pririlio.onconnect.api.activity.GMeasure;
import com.pririlio.onconnect.api.activity.GValue;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.linkdata.AuthentificationAsyncTask;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.linkdata.activity.SendActivityAsyncTask;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.TimeUtils;
import com.pririlio.onconnect.api.utils.WebServiceUtils;
import com.pririlio.onconnect.apiexternal.ExternalAPI;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.SportManager;
import com.pririlio.onconnect.dialog.PririlioAlertCheckDialog;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.dialog.PririlioAlertProgressDialog;
import com.pririlio.onconnect.dialog.PririlioGrowls;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.AdapterUtil;
import com.pririlio.onconnect.utils.FabricUtils;
import com.pririlio.onconnect.utils.SystemUtil;
import com.pririlio.onconnect.utils.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work begins in onResume, which starts or resumes the transfer on first show and after a
 * reconnect. The back key and the cancel-all button share one handler.
 */
public class UploadSceanceActivity extends ConnectedActivity {
    private final static String TAG = "UploadSceanceActivity";

    private ListView mListUploadSceance;
    private AnalyticsApplication gacApplication;
    /**
     * Optional second destination: when the application supplies it, startUpload also sends each
     * uploaded activity through it.
     */
    ExternalAPI strava;

    private Button mBtnCancelUpload;
    private ListSeanceAdapter mAdapter;
    //The activity currently being transfered.
    private GActivity mCurrentActivity;
    /**
     * Rows to transfer, read from the intent extra in onCreate. Indices into it must match
     * mTabState and mTabStateCancelled, so a row is removed from all three together.
     */
    private List<GActivity> mListActivity;
    private GUser mUser;
    /**
     * Created anew by showProgress for each delete run; its maximum is the number of activities
     * selected for deletion.
     */
    protected PririlioAlertProgressDialog mDialogProgress;

    //Update timout for delete activity
    private ScheduledFuture<?> mScheduledTimeOutTask;
    /**
     * True between showProgress and hideProgress. deleteActivity checks it so the dialog is
     * created once per run rather than once per delete.
     */
    private boolean mProgressIsShow;
    /**
     * Bound to the main looper. The cancel timers and the screen changes post through it so list
     * and device changes run on the UI thread.
     */
    private Handler mHandler;

    //The activity to delete.
    private List<GActivity> mSelectedActivity;
    //Tell if the last delete on the device succeeded.
    private boolean mIsDeleteOk;
    //Activity asked to be deleted from view.
    private final List<GActivity> mListToDeleteFromView = new ArrayList<>();

    private Context mThis = this;
    //Tell if the delete popup is shown after the transfer.
    private boolean mAfterTransfert = true;
    /**
     * Index into mSelectedActivity of the delete in flight. It advances only on success, because a
     * failed entry is removed from the list instead.
     */
    private int mIndexCurrentHeader = 0;
    /**
     * Count of delete answers handled in the current run, successes and failures alike, shown as
     * the dialog's progress. hideProgress resets it and mIndexCurrentHeader to zero.
     */
    private int mCurrentProgress = 0;
    //Answers still owed by the watch for deletes that timed out; each comes before the next delete's.
    private final AtomicInteger mLateDeleteAnswers = new AtomicInteger();
    /**
     * Set by a successful upload, or by cancel-all when it finds a finished row. While it is
     * false, showPopupDelete skips the delete question and goes home.
     */
    private boolean mOneActivityCorrectlyTransferred = false;

    /**
     * Used here only for the delete timeout; onDestroy shuts it down so a pending timeout cannot
     * run after the screen is gone.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    /**
     * Makes the cancel-all handler act once; a second press or back press returns early.
     */
    private boolean isCancelAll = false;
    /**
     * Makes onResume start the transfer on the first resume even without the from-disconnect flag.
     */
    private boolean mIsFirstLaunch = true;
    /**
     * Once-only guards: after the first call, goHomeScreen and goEndUploadScreen ignore repeats,
     * so at most one disconnect and one next screen are started from each.
     */
    private boolean goHome = false;
    private boolean goUploadScreen = false;

    /**
     * One UPLOAD_ACT_STATE_* value per row of mListActivity. Callbacks find the active row with
     * indexOf(UPLOAD_ACT_STATE_PROGRESS), which returns the first such row, or -1, which
     * updateActivityState ignores.
     */
    private List<Integer> mTabState;
    /**
     * A row goes from WAITING to PROGRESS, then to OK or FAIL. CANCELING marks a row the user
     * dropped until it is removed. onDisconnect can put a PROGRESS row back to WAITING.
     */
    public static final int UPLOAD_ACT_STATE_WAITING = 0;
    public static final int UPLOAD_ACT_STATE_PROGRESS = 1;
    public static final int UPLOAD_ACT_STATE_CANCELING = 2;
    public static final int UPLOAD_ACT_STATE_FAIL = 3;
    public static final int UPLOAD_ACT_STATE_OK = 4;

    /**
     * Per-row flag so that a row's cancel button acts on its first press only.
     */
    private List<Boolean> mTabStateCancelled;

    public static final String EXTRA_LIST_ACTIVITY = "extra_list_activity";

    /**
     * Get activity listener used during transfert from ONmove to App.
     */
    private final GeoGetActivityListener mGetActivityListener = new GeoGetActivityListener();
    /**
     * Opens the end upload screen once the device is disconnected.
     */
    private final IConnectivity.IDeviceListener mDeviceGoEndUploadListener = new IConnectivity.IDeviceListener() {

        @Override
        public void onReady() {
        }

        @Override
        public void onError(int errorId, String errorMessage) {
        }

        // Runs once goEndUploadScreen has installed this listener and asked the device to
        // disconnect. It logs success to both analytics services and finishes this screen. It then
        // clears the device listener and broadcast registration so later connection events no
        // longer reach the finished screen, and opens UpdateTrainingActivity with END_UPLOAD set.
        @Override
        public void onDisconnect() {
            gacApplication.onCustomEvent(AnalyticsApplication.EventActions.TRANSFER_SUCCESS, mDeviceInfo, "ONmove: transfert activities");
            FabricUtils.onCustomEvent(FabricUtils.Metrics.TRANSFER_SUCCESS, mDeviceInfo);

            Log.d(TAG, "GoHomeScreen, OnDisconnect!!!!");
            disconnect(null);
            //the current activity is useless
            finish();
            //clear device listener
            mDevice.getConnection().setDeviceListener(null);
            mDevice.getConnection().unregisterBroadcast(true);

            Intent intent = new Intent(mThis, UpdateTrainingActivity.class);
            intent.putExtra("END_UPLOAD", true);
            startActivity(intent);
        }

        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnect() {
        }

        @Override
        public void onConnected() {
        }
    };

    /**
     * Result of sending a transferred activity to the server.
     */
    private final SendActivityAsyncTask.ISendActivityListener mActivitySendListener = new SendActivityAsyncTask.ISendActivityListener() {

        @Override
        public void onRequestSuccess() {
            // Marks the row in progress OK and resets the shown progress. It scores the activity's
            // sport in the preferences, then starts the next waiting row; that call keeps the
            // transfer loop going.
            updateActivityState(mTabState.indexOf(UPLOAD_ACT_STATE_PROGRESS), UPLOAD_ACT_STATE_OK);
            mOneActivityCorrectlyTransferred = true;
            mAdapter.updateProgress(0);
            //attribute score to sport
            PreferenceManager.getInstance().addNewSportPrefered(mCurrentActivity.getActivityheader().getSportId());
            startDownloadFromDevice();
        }

        @Override
        public void onRequestError(int errorType, String errorMessage) {
            Log.e(TAG, "onRequestError --> errorType = " + errorType + " --- msg = " + errorMessage);

            // Error type 0 refreshes the user information with the stored access token. On success
            // the saved user is replaced and the same mCurrentActivity is sent again. If the
            // refresh fails, the row is marked FAIL and the loop moves on.
            if (errorType == 0) {
                WebServiceUtils.getUserInformation(mThis, PreferenceManager.getInstance().getPririlioAccessToken(),
                        new AuthentificationAsyncTask.IAuthentListener() {

                            @Override
                            public void onRequestSuccess(GUser pririlioUser) {
                                mUser = pririlioUser;
                                saveUserInformation(mUser);
                                startUpload(mCurrentActivity);
                            }

                            @Override
                            public void onRequestError(String errorMessage) {
                                updateActivityState(mTabState.indexOf(UPLOAD_ACT_STATE_PROGRESS), UPLOAD_ACT_STATE_FAIL);
                                startDownloadFromDevice();
                            }
                        });
            } else {
                // Any other error marks the row FAIL at once and continues with the next waiting
                // row.
                updateActivityState(mTabState.indexOf(UPLOAD_ACT_STATE_PROGRESS), UPLOAD_ACT_STATE_FAIL);
                startDownloadFromDevice();
            }
        }

    };

    /**
     * Listener used to receive result after deleting an activity from
     * the ONmove.
     */
    protected IGActivityDevice.IDeleteActivityListener mListenerDeleteOne = new IGActivityDevice.IDeleteActivityListener() {

        // Called by the device, or by mRunnableTimeout on a scheduler thread. All the work runs on
        // the UI thread, so the counters, lists and dialog are touched from one thread.
        @Override
        public void onFinishDeleteActivity(final boolean isSuccess) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The answer to a delete that timed out is not the current delete's.
                    if (isSuccess && mLateDeleteAnswers.get() > 0) {
                        // Only a success is discarded here. The current delete's own answer is
                        // still awaited, and its timeout keeps running.
                        mLateDeleteAnswers.decrementAndGet();
                        return;
                    }
                    // A failed entry is dropped from mSelectedActivity instead of skipped, so
                    // mIndexCurrentHeader already points at the next one. Example: with selection
                    // [A, B, C] at index 0, if A fails the list becomes [B, C] and the next
                    // deleteActivity targets B at index 0.
                    if (!isSuccess) {
                        Log.e("Impossible de supprimer l'activit\u00ef\u00bf\u00bd");
                        mSelectedActivity.remove(mIndexCurrentHeader);
                        mIsDeleteOk = false;

                        Toast.makeText(mThis, "Failed to delete activity", Toast.LENGTH_LONG).show();
                    }

                    if (mSelectedActivity != null) {
                        if (isSuccess) {
                            // On success the activity leaves the visible list and both state
                            // lists, and the index moves to the next entry.
                            deleteActivityFromList(mSelectedActivity.get(mIndexCurrentHeader));
                            mIsDeleteOk = true;
                            mIndexCurrentHeader++;
                        }

                        // Every answer counts, whatever its outcome: after three answers the
                        // dialog shows 3 out of its maximum.
                        mCurrentProgress++;
                        mDialogProgress.setProgress(mCurrentProgress);

                        // Loops until the index passes the end. hideProgress(true) then shows a
                        // success or failure growl, based on the last answer only, and its
                        // dismissal leads to the end screen.
                        if (mIndexCurrentHeader < mSelectedActivity.size()) {
                            deleteActivity();
                        } else {
                            hideProgress(true);
                        }
                    } else {
                        // With no selection list, the run ends as a failure growl.
                        mIsDeleteOk = false;
                        hideProgress(true);
                    }
                }
            });
        }
    };

    //Runnable that implement the timeout for deleting the activity.
    protected Runnable mRunnableTimeout = new Runnable() {
        @Override
        public void run() {
            // Records one owed answer before reporting failure. The listener can then discard the
            // watch's late success for this delete instead of taking it as the next delete's
            // answer.
            mLateDeleteAnswers.incrementAndGet();
            mListenerDeleteOne.onFinishDeleteActivity(false);
        }
    };

    /**
     * Holder for the views of a list item.
     */
    static class ViewHolderItem {
        TextView date;
        TextView distance;
        TextView duration;
        ImageView icon;
        ImageView iconState;
        RelativeLayout rlProgress;
        TextView titleState;
        Button btnCancelInProgress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_seance);

        // The application object serves as the analytics hub used for screen and transfer events
        // below.
        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        strava = ((ONConnectApplication) getApplication()).getStravaAPI();

        mHandler = new Handler(this.getMainLooper());

        mListUploadSceance = (ListView) findViewById(R.id.lvUploadSceance);

        mBtnCancelUpload = (Button) findViewById(R.id.btnCancelUpload);
        // Cancel-all: rows already OK are gathered as deletion candidates and the running device
        // operation is cancelled, while rows not yet started are marked CANCELING.
        mBtnCancelUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCancelAll) {
                    return;
                }
                isCancelAll = true;
                for (int i = 0; i < mTabState.size(); i++) {
                    int status = mTabState.get(i);
                    // Each PROGRESS or OK row sets the listener's cancel-all flag, so a fetch that
                    // completes afterwards is not uploaded, and asks the protocol to cancel its
                    // operation.
                    if (status == UPLOAD_ACT_STATE_PROGRESS || status == UPLOAD_ACT_STATE_OK) {
                        if (status == UPLOAD_ACT_STATE_OK) {
                            mOneActivityCorrectlyTransferred = true;
                            mSelectedActivity.add(mListActivity.get(i));
                        }
                        mGetActivityListener.isCancelAll = true;
                        mDevice.getProtocol().cancelOperation();
                    } else {
                        updateActivityState(i, UPLOAD_ACT_STATE_CANCELING);
                    }
                }
                // False selects the before-transfer dialog text. Later calls such as the one in
                // onOperationCancel pass this field, so they use it too.
                mAfterTransfert = false;
                // A row in progress brings the popup once the watch has stopped sending it (its
                // cancel report, or the end of its upload): showing it now would make two, the
                // first while the watch still sends.
                if (mTabState.contains(UPLOAD_ACT_STATE_PROGRESS)) {
                    return;
                }
                // Example: with rows OK and WAITING, the first is collected, the second is marked
                // CANCELING, and the delete question appears. With nothing collected, the screen
                // goes home.
                if (mSelectedActivity.size() > 0) {
                    showPopupDelete(mAfterTransfert);
                } else {
                    goHomeScreen();
                }
            }
        });

        // A missing extra gives an empty list, so the state lists and the adapter start with zero
        // rows.
        mListActivity = getIntent().getParcelableArrayListExtra(EXTRA_LIST_ACTIVITY);
        mSelectedActivity = new ArrayList<>();
        if (mListActivity == null) {
            mListActivity = new ArrayList<>();
        }
        mThis = this;

        // Built after mListActivity is final and before the adapter exists, because getView reads
        // mTabState by position.
        initTabState();

        // The adapter keeps this same list object, so removals made by the activity show in the
        // list view.
        mAdapter = new ListSeanceAdapter(mThis, mListActivity);
        mListUploadSceance.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        gacApplication.onInScreen();
        FabricUtils.durationStart();

        boolean isFromDisconnect = PreferenceManager.getInstance().isFromDisconnect();
        mNextScreen = 8;

        // The device, its names, the device info and the user are read again from the application
        // on every resume, so the device current at resume time is the one used.
        mType = ((ONConnectApplication) getApplication()).getCurrentDevice().getType();
        mProtocolName = ((ONConnectApplication) getApplication()).getCurrentDevice().getProtocol().getName();
        mConnectivityName = ((ONConnectApplication) getApplication()).getCurrentDevice().getConnection().getName();
        mDevice = ((ONConnectApplication) getApplication()).getCurrentDevice();
        mDevice.getConnection().setDeviceListener(mDeviceListener);
        mDeviceInfo = ((ONConnectApplication) getApplication()).getCurrentDeviceInfo();
        mUser = ((ONConnectApplication) getApplication()).getCurrentUser();

        // Work restarts only on first show or when onDisconnect left the from-disconnect flag set;
        // other resumes leave the running callback chain alone.
        if (isFromDisconnect || mIsFirstLaunch) {
            //First launch, clean the preference.
            mIsFirstLaunch = false;
            PreferenceManager.getInstance().setFromDisconnect(false);

            mSelectedActivity = getListActivityFinished();
            // If some rows are OK and none waits, the transfer is over and deletion resumes
            // directly; otherwise fetching continues. An empty list passes through
            // startDownloadFromDevice and showPopupDelete straight to goHomeScreen.
            if (mSelectedActivity.size() > 0 && mTabState.indexOf(UPLOAD_ACT_STATE_WAITING) == -1) {
                // Nothing left to transfer, delete the transferred activities from the device
                deleteActivity();
            } else {
                startDownloadFromDevice();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        gacApplication.onOutScreen("ONmove: transfert activities");
    }

    @Override
    protected void onDestroy() {
        // Also cancels a pending delete timeout, so it cannot report a failure after the screen is
        // destroyed.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back behaves as cancel-all and is subject to the same isCancelAll guard.
        mBtnCancelUpload.callOnClick();
    }

    /**
     * Other connection events need no action on this screen; loss of the device is handled in
     * onDisconnect below.
     */
    @Override
    protected void onConnecting() {
    }

    @Override
    protected void onConnect() {
    }

    @Override
    protected void onConnected() {
    }

    @Override
    protected void onReady() {
    }

    @Override
    protected void onError(int errorId, String errorMessage) {
    }

    /*
     * Go transfer activities.
     */
    private void startDownloadFromDevice() {
        // Handles one row per call: the first WAITING row becomes PROGRESS and the device is asked
        // for its data. The listener's callbacks return here, so rows are fetched one after
        // another. With no row waiting, the transfer is done and the delete question follows.
        if (mTabState.contains(UPLOAD_ACT_STATE_WAITING)) {
            for (int i = 0; i < mTabState.size(); i++) {
                // Fetch first waiting activity on tab
                if (mTabState.get(i) == UPLOAD_ACT_STATE_WAITING) {
                    updateActivityState(i, UPLOAD_ACT_STATE_PROGRESS);
                    PreferenceManager.getInstance().setLastTimeSynchro(System.currentTimeMillis());
                    // Reset for each row, so that cancelling the previous row does not stop this
                    // one from being uploaded.
                    mGetActivityListener.isCancel = false;
                    mDevice.getActivityData(mListActivity.get(i), mGetActivityListener);
                    break;
                }
            }
        } else {

            showPopupDelete(mAfterTransfert);
        }

    }

    /**
     * Popup that appears asking if the user want to delete the transferred
     * activities.
     *
     * @param afterTransfert if the popup is shown after the transfer.
     */
    private void showPopupDelete(final boolean afterTransfert) {
        // Nothing uploaded means nothing to delete, so the screen goes home instead.
        if (mOneActivityCorrectlyTransferred) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final PreferenceManager pref = PreferenceManager.getInstance();
                    // A remembered choice skips the dialog: it either deletes automatically or
                    // goes to the end screen.
                    if (pref.isRememberMyChoice()) {
                        if (pref.isDeleteAuto()) {
                            deleteDownloadedActivity();
                        } else {
                            goEndUploadScreen();
                        }
                    } else {
                        final PririlioAlertCheckDialog dialogCheck = new PririlioAlertCheckDialog(UploadSceanceActivity.this);
                        dialogCheck.setOnClickListenerBtnCancel(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogCheck.dismiss(true);
                                goEndUploadScreen();
                            }
                        });
                        dialogCheck.setOnClickListenerBtnOk(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogCheck.dismiss(false);
                                deleteDownloadedActivity();
                            }
                        });
                        // The dialog is shown only while the screen is not finishing, with the
                        // after-transfer or before-transfer wording depending on afterTransfert.
                        if (afterTransfert && !isFinishing()) {
                            dialogCheck.showDeleteAfterTransfert();
                        } else {
                            if (!isFinishing()) {
                                dialogCheck.showDeleteBeforeTransfert();
                            }
                        }
                    }
                }
            });
        } else {
            mOneActivityCorrectlyTransferred = false;
            goHomeScreen();
        }
    }

    /**
     * Rebuilds the selection from the rows now OK, replacing anything cancel-all gathered, and
     * starts the delete loop at index 0.
     */
    private void deleteDownloadedActivity() {
        mIndexCurrentHeader = 0;
        mSelectedActivity = getListActivityFinished();
        deleteActivity();
    }

    /**
     * The list of the transferred activities.
     */
    private List<GActivity> getListActivityFinished() {
        // Returns a new list, in row order, of the activities whose state is OK; it is empty when
        // there are none.
        List<GActivity> listFinished = new ArrayList<>();
        for (int i = 0; i < mTabState.size(); i++) {
            if (mTabState.get(i) == UPLOAD_ACT_STATE_OK) {
                listFinished.add(mListActivity.get(i));
            }
        }
        return listFinished;
    }

    /**
     * Update the state of a activity in the list.
     *
     * @param index    The index of the activity.
     * @param newState The new state.
     */
    private void updateActivityState(final int index, final int newState) {
        // Posted to the UI thread because device and network callbacks call it too. An
        // out-of-range index, such as -1 from indexOf when no row is in progress, is ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (index >= 0 && mTabState.size() > index) {
                    mTabState.set(index, newState);
                    mAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * Starts the server send, whose listener continues the loop. An exception thrown here marks
     * the row FAIL and moves on to the next waiting row instead.
     */
    private void startUpload(GActivity myActivity) {
        if (myActivity != null) {
            try {
                // The clone() of the current data streams is stored as the original streams before
                // anything is sent.
                myActivity.setOriginalDataStreams((GDataStream) myActivity.getDataStreams().clone());
                LinkData.sendActivity(mThis, myActivity, mUser, mActivitySendListener);
                // When the external API is present, values with id 1 are logged and the activity
                // is sent there too, right after the server send has been started.
                if (strava != null) {
                    List<GMeasure> measures = myActivity.getDataStreams().getMeasures();
                    for (GMeasure gm : measures) {
                        List<GValue> values = gm.getListValue();
                        for (GValue gv : values) {
                            //get heartbeat measures
                            if (gv.getId() == 1) {
                                Log.d(TAG, "LOG : HR in origin activity :  " + gv.getValue());
                            }
                        }
                    }
                    Log.d(TAG, "LOG : sending to strava :  ");
                    strava.send(myActivity);
                }
            } catch (Exception e) {
                e.printStackTrace();
                updateActivityState(mTabState.indexOf(UPLOAD_ACT_STATE_PROGRESS), UPLOAD_ACT_STATE_FAIL);
                mAdapter.updateProgress(0);
                startDownloadFromDevice();
            }
        }
    }

    /**
     * Receives fetch callbacks for the row in progress. isCancel is set by a cancel and reset by
     * startDownloadFromDevice for each row; isCancelAll stays set once cancel-all has run.
     */
    public class GeoGetActivityListener implements IGActivityDevice.IGetActivityListener {
        public boolean isCancel = false;
        public boolean isCancelAll = false;
        private long timeLastProgress = 0;
        /**
         * A progress update that arrives sooner than this many milliseconds after the last shown
         * one is dropped.
         */
        private static final long INTERVAL_PROGRESS = 200;

        @Override
        public void onGetActivityProgress(final int progress) {
            long curTime = System.currentTimeMillis();
            // Example: after an update shown at time T, one at T+150 ms is dropped and one at
            // T+260 ms is shown. The first update always passes, since timeLastProgress starts at
            // 0.
            if (curTime < timeLastProgress + INTERVAL_PROGRESS) {
                return;
            }
            timeLastProgress = curTime;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.updateProgress(progress);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFinishGetActivity(GActivity activity) {
            // A fetched activity gets the device info and becomes mCurrentActivity, and it is
            // uploaded only if no cancel has arrived. A null result is a failed fetch: the row is
            // marked FAIL and the next one starts.
            if (activity != null) {
                Log.d(TAG, "LOG : onFinishGetActivity.");
                activity.setDeviceInfo(mDeviceInfo);
                mCurrentActivity = activity;
                if (!isCancel && !isCancelAll) {
                    startUpload(mCurrentActivity);
                }
            } else {
                mAdapter.updateProgress(0);
                updateActivityState(mTabState.indexOf(UPLOAD_ACT_STATE_PROGRESS), UPLOAD_ACT_STATE_FAIL);
                startDownloadFromDevice();
            }
        }

        @Override
        public void onOperationCancel() {
            // After a single-row cancel the loop goes on to the next waiting row. After cancel-all
            // it asks the delete question, which cancel-all held back while this row was running.
            // updateProgress(-1) gives the progress row its cancelled look.
            isCancel = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.updateProgress(-1);
                }
            });
            if (!isCancelAll) {
                startDownloadFromDevice();
            } else {
                showPopupDelete(mAfterTransfert);
            }
        }
    }


    /**
     * Draws one row per activity from the shared list and mTabState. The progress views of the row
     * in progress are kept in fields so that updateProgress can change them between rebinds.
     */
    private class ListSeanceAdapter extends BaseAdapter {

        private static final int MAX_PERCENT_VALUE = 100;
        private static final int DIVIDER_MIN = 60; // min
        /**
         * Time estimate in the units UIUtils.adjustTime takes: remaining points times 0.5, divided
         * by 60.
         */
        private static final double TIME_DOWNLOAD_ON_FRAME_SECONDE = 0.5;

        private TextView mTvTitleProgress;
        /**
         * Shadows the activity's field but holds the same list object, so removals made through
         * either name are the same.
         */
        private final List<GActivity> mListActivity;
        private LayoutInflater mInflater = null;
        private ProgressBar mProgressBar;
        private TextView mTvEstimate;
        private TextView mTvProgress;
        /**
         * Progress bar maximum: the header's data point count plus half of it.
         */
        private int mTotalPt;
        /**
         * Last non-negative progress value, applied again when the row in progress is rebound.
         */
        private double mLastProgress = 0;

        public ListSeanceAdapter(Context context, List<GActivity> listActivity) {
            this.mListActivity = listActivity;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mListActivity.size();
        }

        @Override
        public Object getItem(int position) {
            return mListActivity.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Reuses the recycled row view when there is one; otherwise a new one is inflated.
            if (convertView == null) {
                vi = mInflater.inflate(R.layout.item_upload_seances, null);
            }
            TextView tvDate = (TextView) vi.findViewById(R.id.tvDate);
            TextView tvDistance = (TextView) vi.findViewById(R.id.tvDistance);
            TextView tvTime = (TextView) vi.findViewById(R.id.tvTime);
            ImageView ivIconSport = (ImageView) vi.findViewById(R.id.ivIconSport);
            ImageView ivIconState = (ImageView) vi.findViewById(R.id.ivIconState);
            TextView tvTitleState = (TextView) vi.findViewById(R.id.tvTitleState);
            Button btnCancel = (Button) vi.findViewById(R.id.btnCancel);
            RelativeLayout rlProgress = (RelativeLayout) vi.findViewById(R.id.rlProgress);

            // The position tag lets the shared cancel listener find its row.
            btnCancel.setTag(R.id.TAG_POSITION, position);

            GActivityHeader activityHeader = mListActivity.get(position)
                    .getActivityheader();
            SportManager.Sport sport = SportManager.getInstance().getSportById(activityHeader.getSportId());
            if (sport != null) {
                ivIconSport.setImageDrawable(getResources().getDrawable(sport.idDrawableNormal));
            }
            tvDate.setText(TimeUtils.dateDayInLetter.format(activityHeader.getDate()));
            tvDistance.setText(AdapterUtil.distanceToKm(activityHeader.getDistance()));
            tvTime.setText(AdapterUtil.durationToString(activityHeader.getDuration()));
            // update state
            int status = mTabState.get(position);
            if (status == UPLOAD_ACT_STATE_OK) {
                rlProgress.setVisibility(View.GONE);
                tvTitleState.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);

                ivIconState.setVisibility(View.VISIBLE);
                ivIconState.setImageDrawable(getResources().getDrawable(R.drawable.ic_tick));

            } else if (status == UPLOAD_ACT_STATE_FAIL) {
                rlProgress.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);

                ivIconState.setVisibility(View.VISIBLE);
                tvTitleState.setVisibility(View.VISIBLE);

                ivIconState.setImageDrawable(getResources().getDrawable(R.drawable.s9_icon_error));
                tvTitleState.setText(getString(R.string.TransfertCellError));

                // Binding a failed row also reports a transfer failure to both analytics services.
                gacApplication.onCustomEvent(AnalyticsApplication.EventActions.TRANSFER_FAILURE, mDeviceInfo, null);
                FabricUtils.onCustomEvent(FabricUtils.Metrics.TRANSFER_FAILURE, mDeviceInfo);
            } else if (status == UPLOAD_ACT_STATE_CANCELING) {
                rlProgress.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                ivIconState.setVisibility(View.GONE);
                tvTitleState.setVisibility(View.VISIBLE);
                tvTitleState.setText(getString(R.string.TransfertCellCancel));
            } else if (status == UPLOAD_ACT_STATE_WAITING) {
                rlProgress.setVisibility(View.GONE);
                ivIconState.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);

                tvTitleState.setVisibility(View.VISIBLE);
                tvTitleState.setText(getString(R.string.TransfertCellWaiting));
            } else if (status == UPLOAD_ACT_STATE_PROGRESS) {
                ivIconState.setVisibility(View.GONE);
                tvTitleState.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
                rlProgress.setVisibility(View.VISIBLE);

                // These views are stored in adapter fields so that updateProgress can reach the
                // row in progress without rebinding it.
                mProgressBar = (ProgressBar) vi.findViewById(R.id.progressTransfert);
                mTvEstimate = (TextView) vi.findViewById(R.id.tvEstimateTime);
                mTvTitleProgress = (TextView) vi.findViewById(R.id.tvTransfertProgress);
                mTvProgress = (TextView) vi.findViewById(R.id.tvProgress);
                mTvTitleProgress.setText(getString(R.string.TransfertCellTransfering));
                double totalPt = activityHeader.getTotalDataPoint();
                // Example: 1,000 data points give a bar maximum of 1,500.
                mTotalPt = (int) (totalPt + totalPt * 0.5);
                mProgressBar.setMax(mTotalPt);
                // Applies the last known progress at once, so a rebind does not reset the bar.
                updateProgress(mLastProgress);
            }
            btnCancel.setOnClickListener(onClickCancelListener);
            return vi;
        }

        /**
         * Has no effect until a row in progress has been bound. A negative value shows the
         * cancelled state with a full bar; any other value drives the bar, the percentage and the
         * time estimate.
         */
        public void updateProgress(double curProgress) {
            if (mProgressBar != null) {
                if (curProgress < 0) {
                    mTvEstimate.setText(getString(R.string.TransfertCellCancel));
                    mProgressBar.setProgress(mProgressBar.getMax());
                    mTvProgress.setText("100%");
                } else {
                    mLastProgress = curProgress;
                    mProgressBar.setProgress((int) mLastProgress);
                    int currentProgress = (int) ((mLastProgress / mProgressBar.getMax()) * 100);
                    // Example with maximum 1,500: progress 600 gives 40%. The text changes only
                    // below 96%, so near the end it stays at the last lower value.
                    if (currentProgress < MAX_PERCENT_VALUE - 4) {
                        mTvProgress.setText(currentProgress + "%");
                    }
                    // Example: (1,500 − 600) × 0.5 / 60 = 7.5, which truncates to 7 and is
                    // formatted by UIUtils.adjustTime; any result below 1 shows "<1 sec".
                    int esTime = (int) ((mTotalPt - mLastProgress) * TIME_DOWNLOAD_ON_FRAME_SECONDE / DIVIDER_MIN);
                    if (esTime < 1) {
                        mTvEstimate.setText(getString(R.string.TransfertCellTime, "<1 sec"));
                    } else {
                        mTvEstimate.setText(getString(R.string.TransfertCellTime, UIUtils.adjustTime(esTime)));
                    }
                }

            }
        }

        /**
         * Cancel one transfert from the list.
         */
        private final View.OnClickListener onClickCancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row can be cancelled once. Its state becomes CANCELING and its activity
                // joins mListToDeleteFromView; a timer later removes the oldest queued entry from
                // all three lists on the main thread.
                final int position = (Integer) v.getTag(R.id.TAG_POSITION);
                if (!mTabStateCancelled.get(position)) {
                    mTabStateCancelled.set(position, true);
                    if (mTabState.get(position) != UPLOAD_ACT_STATE_PROGRESS) {
                        updateActivityState(position, UPLOAD_ACT_STATE_CANCELING);
                        mListToDeleteFromView.add(mListActivity.get(position));

                        // A waiting row is removed after three seconds; its fetch never started,
                        // so no device call is made.
                        Timer cancelTimer = new Timer();
                        cancelTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The index is found before the activity is removed, so
                                        // both state lists drop the same position and stay aligned
                                        // with mListActivity.
                                        mTabState.remove(mListActivity.indexOf(mListToDeleteFromView.get(0)));
                                        mTabStateCancelled.remove(mListActivity.indexOf(mListToDeleteFromView.get(0)));
                                        mListActivity.remove(mListToDeleteFromView.get(0));
                                        mListToDeleteFromView.remove(0);
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }, 3000);
                    } else { // Cancel the current transfert
                        updateActivityState(position, UPLOAD_ACT_STATE_CANCELING);
                        mListToDeleteFromView.add(mListActivity.get(position));

                        // The row in progress is removed after five seconds and its running fetch
                        // is cancelled; onOperationCancel then moves on to the next waiting row.
                        Timer cancelTimer = new Timer();
                        cancelTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mTabState.remove(mListActivity.indexOf(mListToDeleteFromView.get(0)));
                                        mTabStateCancelled.remove(mListActivity.indexOf(mListToDeleteFromView.get(0)));
                                        mListActivity.remove(mListToDeleteFromView.get(0));
                                        mListToDeleteFromView.remove(0);
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }, 5000);

                        mDevice.getProtocol().cancelOperation();
                    }
                }
            }
        };

    }

    /**
     * Init the state of the list that handle the state of the transfer.
     */
    private void initTabState() {
        // Every row starts WAITING and not cancelled, with one entry per activity.
        int count = mListActivity.size();
        mTabState = new ArrayList<>();
        mTabStateCancelled = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            mTabState.add(UPLOAD_ACT_STATE_WAITING);
            mTabStateCancelled.add(false);

        }
    }

    /**
     * Remove the state of the activity at the given index.
     */
    protected void clearSelected(int index) {
        // -1, which indexOf returns for an activity no longer in the list, leaves both lists
        // unchanged.
        if (index > -1) {
            mTabState.remove(index);
            mTabStateCancelled.remove(index);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Delete activity from the Device.
     */
    protected void deleteActivity() {
        // Sends one delete per call. The 5-second timeout is armed before the request so that a
        // missing answer still moves the loop on. A null or empty selection closes the progress
        // without a growl.
        if (!mProgressIsShow) {
            showProgress();
        }
        initTimeoutDelete();

        if (mSelectedActivity != null && mSelectedActivity.size() > 0) {
            GActivity headerToDelete = mSelectedActivity.get(mIndexCurrentHeader);
            mDevice.deleteActivity(headerToDelete, mListenerDeleteOne);
        } else {
            hideProgress(false);
        }
    }

    /**
     * Init the current timeout for delete activity.
     */
    protected void initTimeoutDelete() {
        // Cancels any earlier timeout first, so that only the current delete's timer can fire.
        stopTimeoutDelete();
        mScheduledTimeOutTask = scheduler.schedule(mRunnableTimeout, 5L, TimeUnit.SECONDS);
    }

    /**
     * Stop timeout for deleting activity.
     */
    protected void stopTimeoutDelete() {
        if (mScheduledTimeOutTask != null) {
            mScheduledTimeOutTask.cancel(true);
            mScheduledTimeOutTask = null;
        }
    }

    /**
     * Show progress during delete activities.
     */
    protected void showProgress() {
        // mSelectedActivity must already be set, because its size becomes the dialog maximum.
        mDialogProgress = new PririlioAlertProgressDialog(this, mDeviceInfo.getDeviceName());
        mDialogProgress.setMax(mSelectedActivity.size());
        mDialogProgress.setProgress(mCurrentProgress);

        // Cancel ends the loop by closing the progress, which also stops the timeout, and shows an
        // interrupt growl whose dismissal leads to the end screen.
        mDialogProgress.setOnClickBtnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProgress(false);
                final PririlioGrowls growler = new PririlioGrowls(UploadSceanceActivity.this);
                growler.showGrowlDeleteAfterTransfertInterrupt(true);

                growler.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        goEndUploadScreen();
                    }
                });
            }
        });

        mDialogProgress.show();
        mProgressIsShow = true;
    }

    /**
     * Hide the progress when it is finished.
     */
    protected void hideProgress(boolean showSuccessErrorGrowl) {
        // Resets the loop state so that a later run starts at index 0 with progress 0.
        stopTimeoutDelete();
        mProgressIsShow = false;
        mCurrentProgress = 0;
        mIndexCurrentHeader = 0;
        // An IllegalArgumentException from dismiss is ignored so that the reset and the growl
        // still happen.
        try {
            mDialogProgress.dismiss();
        } catch (IllegalArgumentException e) {
        }

        // The growl reflects mIsDeleteOk, which holds the outcome of the last answer only;
        // dismissing it leads to the end screen.
        if (showSuccessErrorGrowl) {
            PririlioGrowls growler = new PririlioGrowls(this);
            if (mIsDeleteOk) {
                growler.showGrowlDeleteAfterTransfertOk(true);
            } else {
                growler.showGrowlDeleteFail(true);
            }

            growler.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    goEndUploadScreen();
                }
            });
        }
    }

    /**
     * Runs on the UI thread. The state entries are removed first, found by the activity's current
     * index, and then the activity itself, which keeps the three lists aligned.
     */
    protected void deleteActivityFromList(final GActivity activityToDelete) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearSelected(mListActivity.indexOf(activityToDelete));
                mListActivity.remove(activityToDelete);
            }
        });
    }

    /**
     * After two seconds it installs the end-upload listener and disconnects the device; that
     * listener's onDisconnect opens the next screen.
     */
    protected void goEndUploadScreen() {
        if (!goUploadScreen) {
            goUploadScreen = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDevice != null) {
                        mDevice.getConnection().setDeviceListener(mDeviceGoEndUploadListener);
                        mDevice.disconnect();
                    }
                }
            }, 2000);
        }
    }

    @Override
    protected void goHomeScreen() {
        if (!goHome) {
            goHome = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (mDevice != null) {
                        mDevice.getConnection().setDeviceListener(mDeviceGoHomeListener);
                        Log.d(TAG, "GoHomeScreen, Disconnect...");
                        mDevice.disconnect();
                    }
                }
            });
        }
    }

    /**
     * Listener of Connectivity.
     */
    protected final IConnectivity.IDeviceListener mDeviceGoHomeListener = new IConnectivity.IDeviceListener() {

        @Override
        public void onReady() {
        }

        @Override
        public void onError(int errorId, String errorMessage) {
            Log.d(TAG, "mDeviceGoHomeListener Error : " + errorMessage);
        }

        // Finishes this screen, then opens the device choice screen if a scale is stored as a last
        // device, otherwise the home screen.
        @Override
        public void onDisconnect() {
            disconnect(null);
            //the current activity is useless
            finish();
            Intent intent;
            if (PreferenceManager.getInstance().getLastDevice(OnScale700.ONSCALE700_TYPE) != null) {
                intent = new Intent(UploadSceanceActivity.this, HomeChoiceDeviceActivity.class);
                intent.putExtra("PARAM_FIND_DEVICE_TYPE", OnMove200.ONMOVE200_TYPE);
            } else {
                intent = new Intent(UploadSceanceActivity.this, HomeActivity.class);
            }
            startActivity(intent);
        }

        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnect() {
        }

        @Override
        public void onConnected() {
        }

    };

    @Override
    protected void onDisconnect() {
        // Handles an unexpected loss of the device: it waits on the protocol, closes any delete
        // progress, and sets the from-disconnect flag so that the next onResume restarts the work.
        mDevice.getProtocol().waitOperation();

        if (mProgressIsShow) {
            hideProgress(false);
        }

        final PreferenceManager pref = PreferenceManager.getInstance();
        pref.setFromDisconnect(true);
        disconnect(null);
        //If not transfered activity.
        if (mSelectedActivity.size() == 0) {
            // With nothing selected for deletion, the row in progress goes back to WAITING so it
            // is fetched again after reconnecting.
            updateActivityState(mTabState.indexOf(UPLOAD_ACT_STATE_PROGRESS), UPLOAD_ACT_STATE_WAITING);
        }

        // One button opens pairing with this device's type, protocol, connection, name and
        // broadcast list; the other clears the flag and goes home.
        final PririlioAlertDialog dialogError = new PririlioAlertDialog(this);

        dialogError.showConnectProblem(mDeviceInfo.getDeviceName(), SystemUtil.getDeviceType(mThis),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogError.dismiss();

                        Integer deviceType = mDevice.getType();
                        String connName = mDevice.getConnection().getName();
                        String protocolName = mDevice.getProtocol().getName();

                        Intent intent = new Intent(mThis, PairingProductActivity.class);
                        intent.putExtra("PARAM_FIND_NEW_DEVICE_BL", false);
                        intent.putExtra("PARAM_FIND_DEVICE_TYPE", deviceType);
                        intent.putExtra("PARAM_FIND_DEVICE_PROTOCOL", protocolName);
                        intent.putExtra("PARAM_FIND_DEVICE_CONN", connName);
                        intent.putExtra("PARAM_FIND_DEVICE_NAME", mDeviceInfo.getDeviceName());
                        intent.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) mDeviceInfo.getDeviceBroadcast());
                        startActivity(intent);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogError.dismiss();
                        pref.setFromDisconnect(false);
                        goHomeScreen();
                    }
                });
    }
}
