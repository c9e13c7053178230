/*
 * Runs one scale session on screen: it finds the saved OnScale700 by BLE scan, connects, reads the
 * weights the scale holds, and posts each weight's measures to LinkData before showing a success
 * or error screen. onResume picks the device info by mode and builds the device, and the
 * connection's init leads to onReady, which starts the scan. A matching broadcast and MAC lead to
 * connect; onConnected then swaps in mDeviceConnectedListener and starts device initialisation,
 * whose success hands the weights to sendWeigthToLinkData. Each phase arms one 80 second timeout
 * on a new handler after clearing the previous one. cancelOperation, retryWeightSuccess and the
 * two packet counters are the shared state that decide which outcome screen the callbacks open.
 */
package com.pririlio.onconnect;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririlio.onconnect.api.GProfil;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.linkdata.AuthentificationAsyncTask;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.linkdata.measures.GetUserMeasuresAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.PostUserMeasuresAsyncTask;
import com.pririlio.onconnect.api.protocol.BLE_Const;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.WebServiceUtils;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.OnScale700Manager;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.service.PairingOnScaleService;
import com.pririlio.onconnect.service.SynchronizeOnScaleService;
import com.pririlio.onconnect.utils.FabricUtils;
import com.pririlio.onconnect.utils.SystemUtil;
import com.pririlio.onconnect.utils.ui.OpenButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Uses mDevice, mDeviceInfo, mType, mDeviceListener and disconnect without declaring them, so they
 * come from ConnectedActivity, whose connection callbacks are overridden below.
 */
public class SynchronizeActivity extends ConnectedActivity {
    public static final String TAG = SynchronizeActivity.class.getName();
    private GUser mUser;
    private PreferenceManager pref;
    
    /**
     * Values read from PARAM_MODE_SCREEN. First weight follows pairing and takes the application's
     * current device info; not-first reuses the last device saved for mType.
     */
    public static int MODE_FIRST_WEIGHT = 0;
    public static int MODE_NOT_FIRST_WEIGHT = 1;
    public static String PARAM_MODE_SCREEN = "PARAM_MODE_SCREEN";
    public static final String PARAM_WEIGHT_SUCCESS = "PARAM_WEIGHT_SUCCESS";
    public static final String PARAM_FIND_DEVICE_TYPE = "PARAM_FIND_DEVICE_TYPE";
    /**
     * Set once the scale data has been read, so the disconnect that follows is not taken as a
     * connection problem by mDeviceConnectedListener.
     */
    private boolean retryWeightSuccess;
    
    private final static int REQUEST_ENABLE_BT = 1;

    /**
     * Each phase's timeout in milliseconds, 80 seconds, used for scan, connect, connected and
     * upload alike.
     */
    public final static long SYNCHRO_PERIOD = 80000;

    /**
     * Replaced at each phase after cleanHandler, so only the current phase's timeout stays
     * pending.
     */
    private Handler handler;
    private AnalyticsApplication gacApplication;

    /**
     * Set by back, by the connect-problem path and by onDisconnect. Once true, scan matches, the
     * scan timeout and init success are ignored, and showProductNotFound no longer opens the error
     * screen.
     */
    private boolean cancelOperation = false;
    /**
     * Both flags are read in onPause to choose the analytics failure event and the saved synchro
     * state.
     */
    private boolean isTransferSuccess = false;
    private boolean isPairingFailure = false;
    private int modeScreen = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronize);
        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

        cancelOperation = false;
        retryWeightSuccess = false;

        TextView tvDesc = (TextView)findViewById(R.id.tvDescRechProduct);
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        TextView tvMess = (TextView)findViewById(R.id.tvMessageStep);

        mType = getIntent().getIntExtra(PARAM_FIND_DEVICE_TYPE, -1);
        modeScreen = getIntent().getIntExtra(PARAM_MODE_SCREEN, MODE_FIRST_WEIGHT);
        if(modeScreen == MODE_NOT_FIRST_WEIGHT) {
            tvTitle.setText(R.string.GetWeightMessageLine1);
            tvMess.setText(R.string.GetWeightMessageLine2);
        }

        OpenButton openButton = (OpenButton)findViewById(R.id.actionBarRetour);
        if(openButton != null){
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // kill all scale process running in background
        if(PairingOnScaleService.pairingInProgress()){
            PairingOnScaleService.cancelOperation();
            Intent intent = new Intent(this, PairingOnScaleService.class);
            stopService(intent);
        }
        if(SynchronizeOnScaleService.synchronizeInProgress()){
            SynchronizeOnScaleService.cancelOperation();
            Intent intent = new Intent(this, SynchronizeOnScaleService.class);
            stopService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        gacApplication.onInScreen();
        FabricUtils.durationStart();
        // Runs on every resume. The profile stored for the scale is put on the current user, and
        // that user is handed back to the application, so init and upload use that profile.
        pref = PreferenceManager.getInstance();
        mUser = ((ONConnectApplication) getApplication()).getCurrentUser();
        mUser.setProfil(pref.getOnScaleProfilUser());
        ((ONConnectApplication) getApplication()).setUser(mUser);

        mProtocolName = "BLE_OnScale700";
        mConnectivityName = "BLE";

        // removeDeviceOnError is only set here, true for pairing and false for a resync of a known
        // scale; this class never reads it.
        if(modeScreen == MODE_NOT_FIRST_WEIGHT) { // get weight from manu
            removeDeviceOnError = false;
            mDeviceInfo = pref.getLastDevice(mType);
        }
        else {  // first weight with pairing
            removeDeviceOnError = true;
            mDeviceInfo = ((ONConnectApplication) getApplication()).getCurrentDeviceInfo();
        }
        // Any exception from building the device or from the first step is logged and closes the
        // screen.
        try {
            mDevice = DeviceFactory.getDeviceStr(mType, mProtocolName, mConnectivityName);
            stepOne();
        } catch (Exception e) {
            com.pririlio.onconnect.api.utils.Log.e(e.getMessage());
            com.pririlio.onconnect.api.utils.Log.e("Le mType de device n'est pas support\u00ef\u00bf\u00bd par le t\u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdphone mType=" + mType + ";ProtocoleName=" + mProtocolName + ";ConnectivityName=" + mConnectivityName);
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The labels match the ones showGetWeightOk sends with its success event.
        if(modeScreen == MODE_NOT_FIRST_WEIGHT) {
            gacApplication.onOutScreen("Scale700 synchro: get weight");
        }
        else{
            gacApplication.onOutScreen("Scale700 pairing: get first weight");
        }

        // The transfer-failure event is sent only when the screen is left with neither a full
        // transfer nor a recorded pairing failure, so a not-found exit, which already sent a
        // pairing failure, is not counted twice.
        if (!isTransferSuccess && !isPairingFailure) {
            if (gacApplication != null){
                gacApplication.onCustomEvent(AnalyticsApplication.EventActions.TRANSFER_FAILURE, mDeviceInfo, null);
                FabricUtils.onCustomEvent(FabricUtils.Metrics.TRANSFER_FAILURE, mDeviceInfo);
            }
            else{
                Log.e(TAG, "couldn't send google analytics logs : gacApplication object is null.");
            }
        }

        // remove synchro earlier
        if(!isTransferSuccess || isPairingFailure) {
            // Failure is saved whenever no full transfer succeeded, and also after a pairing
            // failure; the success state is saved in synchronizeData.
            pref.saveOS700SynchroFailure();
        }
    }

    /**
     * A null device from the factory ends the screen without scanning.
     */
    private void stepOne() {
        if(mDevice != null){
            searchDevice();
        }else{
            com.pririlio.onconnect.api.utils.Log.e("Le mType de device n'est pas support\u00ef\u00bf\u00bd par le t\u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdphone mType=" + mType + ";ProtocoleName=" + mProtocolName + ";ConnectivityName=" + mConnectivityName);
            finish();           
        }
    }
    
    /**
     * init is given mDeviceListener, so the connection's readiness reaches onReady here, which
     * starts the scan. An unsupported connectivity only logs; no timeout is armed, so the screen
     * stays as it is.
     */
    private void searchDevice() {
        // check if connectivity is supported and device implementation
        if (mDevice.getConnection().isSupported(getApplicationContext())){            
            mDevice.getConnection().init(getApplicationContext(), mDeviceListener, null);
        }else{
            com.pririlio.onconnect.api.utils.Log.e("Le mType de device n'est pas support\u00ef\u00bf\u00bd par le t\u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdphone " + mDevice);            
        }
    }
    
    /**
     * The scan timeout is armed before listing devices, so a scan that never matches ends on the
     * error screen after 80 seconds. mProductFound is reset so the first match of this scan can
     * connect.
     */
    private void launchScanDevice() {
        Log.d("launch scan device");
        cleanHandler();
        handler = new Handler();
        handler.postDelayed(mScanTimeout, SYNCHRO_PERIOD);
        mProductFound = false;
        mDevice.getConnection().listAvailableDevice(mScanListener, false);
    }

    boolean mProductFound = false;
    /**
     * Fires only if no match was found and nothing cancelled the session.
     */
    private final Runnable mScanTimeout = new Runnable() {
        public void run() {
            if (!mProductFound && !cancelOperation){
                disconnect(null);
                showProductNotFound("mScanListener-onFinishScan");
            }
        }
    };
    private final IConnectivity.IScanDeviceListener mScanListener = new IConnectivity.IScanDeviceListener() {

        @Override
        public void onFinishScan() {
            Log.d("Scan device finish");
        }

        @Override
        public void onError(int errorCode, String message) {
            com.pririlio.onconnect.api.utils.Log.e("Scan device onError (" + errorCode + ") mess=" + message);
        }

        @Override
        public void onDeviceFound(String broadcastId, String macAddress, String deviceName) {
            Log.d("New device found : broadcastId=" + broadcastId + " macAddress=" + macAddress);
            Log.d("Wanted device name=" + OnScale700.ONSCALE700_BROADCAST.get(0));
            if (!cancelOperation && broadcastId != null && analyzeBroadcastId(broadcastId)) {
                if(broadcastId.startsWith("0") && mDeviceInfo.getMACAddress().equals(macAddress)){
                    if (!mProductFound) {
                        mProductFound = true;
                        handler.removeCallbacks(mScanTimeout);
                        connect();
                    }
                }
                else{
                    Log.d("Bad product found");
                }
            }else{
                Log.d("Bad product found");
            }
        }
    };
       
    /**
     * Substring test against each known broadcast name, true on the first one found anywhere in
     * the id; a null id is rejected first.
     */
    private boolean analyzeBroadcastId(String broadcastId) {
        if(broadcastId == null)
            return false;
        
        for(String broadcast : OnScale700.ONSCALE700_BROADCAST) {
            if(broadcastId.contains(broadcast)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posting to the UI thread binds the new Handler to the main looper, whatever thread the scan
     * callback came on.
     */
    private void connect() {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i("Connect --> mDeviceInfo = " +  mDeviceInfo.getDeviceName());
                cleanHandler();
                handler = new Handler();
                handler.postDelayed(mConnectTimeout, SYNCHRO_PERIOD);                
                // The connection listener is set to mDeviceListener for connecting; onConnected
                // switches it to mDeviceConnectedListener once the link is up.
                mDevice.getConnection().setDeviceListener(mDeviceListener);
                mDevice.connect(mDeviceInfo);
            }
        });        
    }

    /**
     * Reports the timeout through mDeviceListener as ERR_CONNECT_TIMEOUT, so it goes the same way
     * as a timeout raised by the connection.
     */
    private final Runnable mConnectTimeout = new Runnable() {
        public void run() {
        	if (mDeviceListener != null){
        		mDeviceListener.onError(IConnectivity.IDeviceListener.ERR_CONNECT_TIMEOUT, "Connect timeout");  
        	}      	
        }
    };
    
    /**
     * Common failure exit. It clears every pending timeout and disconnects first, so no later
     * timeout reopens the error screen. Unless the session was cancelled, it opens
     * GetWeightErrorActivity in the same mode, records a pairing failure for analytics and for
     * onPause, and finishes.
     */
    private void showProductNotFound(String lastAction) {
        Log.e(TAG, "showProductNotFound - " + lastAction);
        if(handler!= null) {
            handler.removeCallbacksAndMessages(null);
        }
        disconnect(null);
        if(!cancelOperation) {
            removeLastDevice();
            Intent intent = new Intent(this, GetWeightErrorActivity.class);
            intent.putExtra(PARAM_MODE_SCREEN, modeScreen);
            startActivity(intent);

            gacApplication.onCustomEvent(AnalyticsApplication.EventActions.PAIRING_FAILURE, mDeviceInfo, null);
            FabricUtils.onCustomEvent(FabricUtils.Metrics.PAIRING_FAILURE, mDeviceInfo);
            isPairingFailure = true;
            finish();
        }
    }

    private void cleanHandler(){
        Log.d(TAG, "Clean Handler");
        if(handler!= null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Armed in onConnected; fires if device initialisation has not succeeded within the period.
     */
    private final Runnable mConnectedTimeout = new Runnable() {
        public void run() {
            showProductNotFound("mConnectedTimeout");
        }
    };

    /**
     * Armed once the weights are read; fires if the posts have not all completed within the
     * period.
     */
    private final Runnable mSendDataTimeout = new Runnable() {
        public void run() {
            showProductNotFound("mSendDataTimeout");
        }
    };

    @Override
    protected void onDisconnect() {
        // Because cancelOperation is set first, showProductNotFound here only clears the timeouts
        // and disconnects, and opens no error screen.
        cancelOperation = true;
        showProductNotFound("onDiconnect");
    }

    @Override
    protected void onConnected() {
        Log.d("SCALE onConnected ");
        // From here on, connection events go to mDeviceConnectedListener, whose onDisconnect opens
        // the connect-problem dialog unless the data was already read.
        mDevice.getConnection().setDeviceListener(mDeviceConnectedListener);
        handler.removeCallbacks(mConnectTimeout);
        cleanHandler();
        handler = new Handler();

        gacApplication.onCustomEvent(mDeviceInfo.getDeviceName(), AnalyticsApplication.EventActions.PAIRING_SUCCESS, mDeviceInfo, null);
        FabricUtils.onCustomEvent(FabricUtils.Metrics.PAIRING_SUCCESS, mDeviceInfo);

        // Start synchronization
        handler.postDelayed(mConnectedTimeout, SYNCHRO_PERIOD);
        connectSuccessOnScale700();
    }

    @Override
    protected void onConnect() {
    }

    @Override
    protected void onConnecting() {
        connect = true;
    }

    @Override
    protected void onError(int errorCode, String message) {
        com.pririlio.onconnect.api.utils.Log.e("onError (" + errorCode + "):" + message);
        if(errorCode == IConnectivity.IDeviceListener.ERR_BLUETOOTH_IS_OFF) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else if (errorCode == IConnectivity.IDeviceListener.ERR_CONNECT_TIMEOUT){
            // pairing failed due to timeout
            showProductNotFound("onError-ERR_CONNECT_TIMEOUT");
        } else {
            showDeviceConnectProblem();
        }
    }

    @Override
    protected void onReady() {
        Log.d("Searching for device already pairing");
        launchScanDevice();
    }

    @Override
    protected void showDeviceConnectProblem(){
        Log.d("SCALE CANCEL OPERATION ERROR : ");
        cancelOperation = true;
        if(handler!= null) {
            handler.removeCallbacksAndMessages(null);
        }
        disconnect(null);
        removeLastDevice();
        final PririlioAlertDialog dialogError = new PririlioAlertDialog(this);
        dialogError.showConnectProblem(mDeviceInfo.getDeviceName(), SystemUtil.getDeviceType(this), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogError.dismiss();
                finish();

                if(modeScreen == MODE_FIRST_WEIGHT) {   // screen pairing
                    Intent intent = new Intent(SynchronizeActivity.this, HelpAppairageActivity.class);
                    intent.putExtra(PARAM_FIND_DEVICE_TYPE, OnScale700.ONSCALE700_TYPE);
                    intent.putExtra("PARAM_FIND_DEVICE_PROTOCOL", "BLE_OnScale700");
                    intent.putExtra("PARAM_FIND_DEVICE_CONN", "BLE");
                    intent.putExtra("PARAM_FIND_DEVICE_NAME", "Scale 700");
                    // The cast needs ONSCALE700_BROADCAST to be an ArrayList at run time, or it
                    // throws ClassCastException.
                    intent.putStringArrayListExtra("PARAM_FIND_DEVICE_BROADCAST", (ArrayList<String>) OnScale700.ONSCALE700_BROADCAST);
                    intent.putExtra("PARAM_NEXT_SCREEN", 2);
                    intent.putExtra(PARAM_MODE_SCREEN, HelpAppairageActivity.MODE_FIRST_SCAN);
                    startActivity(intent);
                } else {    // screen synchro
                    Intent intent = new Intent(SynchronizeActivity.this, SynchronizeActivity.class);
                    intent.putExtra(PARAM_FIND_DEVICE_TYPE, OnScale700.ONSCALE700_TYPE);
                    intent.putExtra(PARAM_MODE_SCREEN, MODE_NOT_FIRST_WEIGHT);
                    startActivity(intent);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogError.dismiss();
                if (mDevice.isConnected()) {
                    goHomeScreen();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanHandler();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelOperation = true;
        if(handler!= null) {
            handler.removeCallbacksAndMessages(null);
        }
        disconnect(null);
        removeLastDevice();
        if(modeScreen == MODE_FIRST_WEIGHT)
            startActivity(new Intent(SynchronizeActivity.this, SelectProductActivity.class));
        else
            finish();
    }
    
	boolean connect = false;
    /**
     * Installed once the link is up. Any error other than Bluetooth off ends on the not-found
     * screen. A disconnect clears the timeouts and opens the connect-problem dialog unless
     * retryWeightSuccess shows the data was read.
     */
    private final IConnectivity.IDeviceListener mDeviceConnectedListener = new IConnectivity.IDeviceListener() {

        @Override
        public void onError(int errorCode, String message) {
        	com.pririlio.onconnect.api.utils.Log.e("onError (" + errorCode + "):" + message);
            if(errorCode == IConnectivity.IDeviceListener.ERR_BLUETOOTH_IS_OFF) {
                // ask the system to enable bluetooth
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            } else if (errorCode == IConnectivity.IDeviceListener.ERR_CONNECT_TIMEOUT){
                // pairing failed due to timeout
                showProductNotFound("mDeviceConnectedListener-IDeviceListener.ERR_CONNECT_TIMEOUT");
            } else {
                showProductNotFound("mDeviceConnectedListener-autre  erreur");
            }
        }

        @Override
        public void onDisconnect() {
            com.pririlio.onconnect.api.utils.Log.d("onDisconnect");
            if(SynchronizeActivity.this.handler != null){
                SynchronizeActivity.this.handler.removeCallbacksAndMessages(null);
            }
            if (!retryWeightSuccess) {
                showDeviceConnectProblem();
            }
        }

        @Override
        public void onConnect() {
        	com.pririlio.onconnect.api.utils.Log.d("onConnect...");
        }

        @Override
        public void onConnected() {
        	com.pririlio.onconnect.api.utils.Log.d("onConnected...");
        }

        @Override
        public void onReady() {
        	com.pririlio.onconnect.api.utils.Log.d("onReady");
        }

        @Override
        public void onConnecting() {
        	com.pririlio.onconnect.api.utils.Log.d("onConnecting...");           
        }
    };

    /**
     * Asks the scale for its data, passing the saved device info and the user with the profile set
     * in onResume.
     */
    private void connectSuccessOnScale700(){
        runOnUiThread(new Runnable() {
            public void run() {
                mDevice.initialyzeDevice(new IGActivityDevice.IInitialyzeDeviceListener() {

                    @Override
                    public void onInitialyzeSuccess(GDeviceInfo deviceInfo,
                            Map<String, GProfil> mapProfil, List<Weight> listWeights) {
                    	com.pririlio.onconnect.api.utils.Log.d(TAG, "LOG : connectSuccessOnScale700 : initialyzeDevice");
                        // A session cancelled while init was running keeps its timeout as is and
                        // posts nothing.
                        if (!cancelOperation) {
                            handler.removeCallbacks(mConnectedTimeout);
                            cleanHandler();
                            handler = new Handler();
                            // The upload phase has its own timeout, so posts that never all
                            // answer end on the error screen.
                            handler.postDelayed(mSendDataTimeout, SYNCHRO_PERIOD);

                            // Set before disconnect so the disconnect that follows does not open
                            // the connect-problem dialog.
                            retryWeightSuccess = true;
                            disconnect(null);

                            // Start send weight to linkdata
                            if(listWeights != null && listWeights.size() > 0) {
                                // Save weight receive from onscale 700
                                OnScale700Manager.getInstance().setWeights(listWeights);
                                try {
                                    // A throw here is only logged; the upload timeout armed above
                                    // then leads to the error screen if the posts never all
                                    // complete.
                                    sendWeigthToLinkData();
                                } catch (Exception e) {
                                    com.pririlio.onconnect.api.utils.Log.d(TAG, "ERROR : connectSuccessOnScale700 : sendWeigthToLinkData");
                                }
                            } else{
                                // A read with no weights counts as product not found.
                                showProductNotFound("connectSuccessOnScale700-onInitialyzeSuccess");
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, Object typeError) {
                        handler.removeCallbacks(mConnectedTimeout);
                        cleanHandler();
                        handler = new Handler();
                        disconnect(null);

                        com.pririlio.onconnect.api.utils.Log.e(TAG, "Error on init type=" + errorCode + " detail=" + typeError);
                        if (errorCode == OnScale700.ERROR_TYPE_BAD_PROFIL) {
                            showBadProfilDialog(mUser, typeError);
                        }
                    }
                }, mDeviceInfo, mUser);
            }
        });
    }

    /**
     * Counting the expected posts before any post is made means nbpacket is final before any
     * completion compares against it.
     */
    private void sendWeigthToLinkData() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Five measures are posted per normal weight, so with 3 such weights the screen expects 15
        // completions. Weights skipped by the normal-measurement check below post nothing.
        nbpacket = 0;
        for (Weight weight : OnScale700Manager.getInstance().getWeights()) {
            if (weight.ismNormalMeasurementData()) nbpacket += 5;
        }


        List<Weight> weights = OnScale700Manager.getInstance().getWeights();
        // Iterate from the last weight to the first.
        for (int i = weights.size() - 1; i>= 0; i--){
            Weight weight = weights.get(i);
            if(weight.getDate() == null) {
                weight.setDate(new Date());
            }

            // A weight with no date gets the current time first. Only the day is posted, so
            // weights from one day share one date string.
            String date = sdf.format(weight.getDate());

            if(weight.ismNormalMeasurementData()) {
                // The scale gives bone in kg, and it is sent as a percent of body weight: 3.0 kg
                // of 75.0 kg gives 4.0, posted as 4.
                float bodyBonePercent = weight.getmBoneDensity() / weight.getmWeight() * 100.0f;

                if (BLE_Const.DEBUG) {
                    com.pririlio.onconnect.api.utils.Log.i(TAG, "Weight = " + Math.round(weight.getmWeight() * 100.0f));
                    com.pririlio.onconnect.api.utils.Log.i(TAG, "Body fat ratio = " + Math.round(weight.getmBodyFatRatio()));
                    com.pririlio.onconnect.api.utils.Log.i(TAG, "Basal metabolism = " + Math.round(weight.getmBasalMetabolism()));
                    com.pririlio.onconnect.api.utils.Log.i(TAG, "Body muscle percent = " + Math.round(weight.getmMuscleMassRatio()));
                    com.pririlio.onconnect.api.utils.Log.i(TAG, "Body bone percent = " + Math.round(bodyBonePercent));
                    com.pririlio.onconnect.api.utils.Log.i(TAG, "Body water percent = " + Math.round(weight.getmBodyWaterRatio()));
                }

                // Weight is posted in grams, so 75.4 kg becomes 75400. The ratios are rounded to
                // whole percents, so 21.6 is posted as 22.
                synchronizeData(GetUserMeasuresAsyncTask.UNITID_WEIGHT_G, Math.round(weight.getmWeight()*1000.0f), date);
                synchronizeData(GetUserMeasuresAsyncTask.UNITID_BODY_FAT_PERCENT, Math.round(weight.getmBodyFatRatio()), date);
                synchronizeData(GetUserMeasuresAsyncTask.UNITID_BODY_MUSCLE_PERCENT, Math.round(weight.getmMuscleMassRatio()), date);
                synchronizeData(GetUserMeasuresAsyncTask.UNITID_BODY_BONE_PERCENT, Math.round(bodyBonePercent), date);
                synchronizeData(GetUserMeasuresAsyncTask.UNITID_BODY_WATER_PERCENT, Math.round(weight.getmBodyWaterRatio()), date);
            }
        }

        // Save last weight. It is saved with its bone as the percent the home screens read; the
        // weights in the list keep the kg the scale gave, for a later post of a cut-off upload.
        Weight last = weights.get(weights.size() - 1);
        float boneKg = last.getmBoneDensity();
        if (last.ismNormalMeasurementData()) last.setmBoneDensity(boneKg / last.getmWeight() * 100.0f);
        pref.saveLastWeight(OnScale700Manager.getInstance().getWeights().get(OnScale700Manager.getInstance().getWeights().size() - 1));
        last.setmBoneDensity(boneKg);

    }

    /**
     * Completed-post count and failure flag for the upload. They are fields of the screen, so they
     * start at zero and false only with a new instance.
     */
    private int nbpacket = 0;
    private int nbpacketEnd = 0;
    boolean isCanceled = false;

    /**
     * Posts one measure, with the value rounded to a whole-number string. The value passes through
     * a float, which holds whole numbers exactly up to 16777216, far above any body weight in
     * grams.
     */
    private void synchronizeData(final String type, final float value, final String date) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    LinkData.postUserMeasure(mUser, type, "" + Math.round(value), date, new PostUserMeasuresAsyncTask.IPostUserMeasuresListener() {
                        @Override
                        public void onRequestSuccess() {
                            nbpacketEnd++;
                            // The success screen and saved synchro state fire once, when the last
                            // expected post completes. A post that ends in an error other than 0
                            // also counts toward the total, so a partial upload ends on the error
                            // screen instead, and the weights are kept to be posted again.
                            if(nbpacket == nbpacketEnd) {
                                if (isCanceled) {
                                    showProductNotFound("synchronizeData-onRequestError");
                                } else {
                                    showGetWeightOk();
                                    // Save synchro
                                    pref.saveOS700SynchroSuccess();
                                }
                            }
                        }

                        @Override
                        public void onRequestError(int codeError, String messError) {
                            com.pririlio.onconnect.api.utils.Log.e(TAG, "onRequestError --> errorType = " + codeError + " --- msg = " + messError);
                            // Code 0 fetches the user again with the stored access token and posts
                            // the same measure once more, without counting it, so only the retry's
                            // result counts. If that fetch fails, the sign-in screen opens and
                            // this one closes.
                            if (codeError == 0) {
                                WebServiceUtils.getUserInformation(SynchronizeActivity.this, PreferenceManager.getInstance().getPririlioAccessToken(), new AuthentificationAsyncTask.IAuthentListener() {
                                    @Override
                                    public void onRequestSuccess(GUser user) {
                                        mUser = user;
                                        saveUserInformation(mUser);
                                        synchronizeData(type, value, date);
                                    }

                                    @Override
                                    public void onRequestError(String codeError) {
                                        Intent i = new Intent(SynchronizeActivity.this, AuthentActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                            } else {
                                isCanceled = true;
                                nbpacketEnd++;
                                if(nbpacket == nbpacketEnd) {
                                    showProductNotFound("synchronizeData-onRequestError");
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // A post that throws before starting is marked failed but not counted, so the
                    // total is never reached and the upload timeout ends the session.
                    isCanceled = true;
                }
            }
        });
    }

    /**
     * Clears the stored weights only here, on full success, and saves the device so a later resync
     * can find it by mType. First-weight mode waits on a dialog; the other mode closes at once and
     * tells the home screens by local broadcast. Either way, the home target depends on whether an
     * OnMove200 device is also saved.
     */
    private void showGetWeightOk() {
        isTransferSuccess = true;
        if(handler!= null) {
            handler.removeCallbacksAndMessages(null);
        }

        OnScale700Manager.getInstance().setWeights(null);

        pref.saveLastDevice(mType, mDeviceInfo);
        String label = "";

        if(modeScreen == MODE_FIRST_WEIGHT) {
            final PririlioAlertDialog dialog = new PririlioAlertDialog(this);
            dialog.showScaleGetWeightOk(mUser.getFirstName() + " " + mUser.getLastName(), mUser.getProfil(), MODE_FIRST_WEIGHT, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = null;
                    if (PreferenceManager.getInstance().getLastDevice(OnMove200.ONMOVE200_TYPE) == null) {
                        i = new Intent(SynchronizeActivity.this, HomeActivity.class);
                        i.putExtra(PARAM_WEIGHT_SUCCESS, true);
                    } else {
                        i = new Intent(SynchronizeActivity.this, HomeChoiceDeviceActivity.class);
                        i.putExtra(PARAM_FIND_DEVICE_TYPE, OnScale700.ONSCALE700_TYPE);
                        i.putExtra(PARAM_WEIGHT_SUCCESS, true);
                    }
                    startActivity(i);
                    dialog.dismiss();
                    finish();
                }
            });
            label = "Scale700 pairing: get first weight";
        }
        else{
            finish();
            // Send broadcast for update info on UI
            Intent i = null;
            if(pref.getLastDevice(OnMove200.ONMOVE200_TYPE) == null) {
                i = new Intent("update-home-weight");
                i.putExtra(PARAM_WEIGHT_SUCCESS, true);
            } else {
                i = new Intent("update-device-home-weight");
                i.putExtra(PARAM_FIND_DEVICE_TYPE, OnScale700.ONSCALE700_TYPE);
                i.putExtra(PARAM_WEIGHT_SUCCESS, true);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            label = "Scale700 synchro: get weight";
        }

        gacApplication.onCustomEvent(AnalyticsApplication.EventActions.TRANSFER_SUCCESS, mDeviceInfo, label);
        FabricUtils.onCustomEvent(FabricUtils.Metrics.TRANSFER_SUCCESS, mDeviceInfo);

        handler.removeCallbacks(mSendDataTimeout);
    }
}
