package com.pririlio.onconnect.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririlio.onconnect.R;
import com.pririlio.onconnect.api.GProfil;
import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.device.DeviceFactory;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.OnScale700Manager;
import com.pririlio.onconnect.pref.PreferenceManager;

import java.util.List;
import java.util.Map;

/**
 * S'occupe de synchroniser les données en bluetooth
 * d'abord elle lance le scan
 * ensuite elle se connecte
 * une fois la connexion faite avec succés elle prend tous les données
 * et elle les stoke dans OnScale700Manager
 * les données  qui sont enregister
 * seront utilisées pour les envoyer au serveur
 * aprés la récupration des données on ferme la connexion avec le onScale
 * et on lance un autre service qui va envoyer les données au serveur
 */
public class SynchronizeOnScaleService extends IntentService {
    /**
     * Intent extra holding the device type; when absent, onHandleIntent reads -1 and looks up the
     * last device saved under that key.
     */
    public static final String PARAM_FIND_DEVICE_TYPE = "PARAM_FIND_DEVICE_TYPE";
    public static final String ERROR_BAD_PROFIL = "ERROR_BAD_PROFIL";
    public static final String TAG = SynchronizeOnScaleService.class.getSimpleName();
    /**
     * The connect timeout of connect(): 2 * 60 * 1000 = 120000 ms.
     */
    public static final long CONNECT_TIMEOUT = 2 * 60 * 1000;//2min
    /**
     * Shared static flag checked by every listener callback; each path that ends the sync (no
     * device or connection for the type, error, disconnect, init success or failure,
     * cancelOperation) sets it back to false so late callbacks are ignored.
     */
    public static boolean SYNCHRONIZE_IN_PROGRESS = false;
    public static Handler handlerScan;
    /**
     * Static so that the static disconnect() and cancelOperation() can reach the device outside a
     * service instance.
     */
    protected static IGActivityDevice mDevice;
    private static Handler handlerConnect;
    protected GDeviceInfo mDeviceInfo;
    /**
     * CONNECTION SENSIBLE DATA
     */
    protected int mType;
    protected String mProtocolName;
    protected String mConnectivityName;

    /**
     * USER DATA
     */
    private GUser mUser;
    /**
     * Drives the sequence: init() leads to onReady, which calls connect(), which leads to
     * onConnected, which reads the data.
     */
    private final IConnectivity.IDeviceListener mDeviceListener = new IConnectivity.IDeviceListener() {
        @Override
        public void onError(int errorCode, String msg) {
            SYNCHRONIZE_IN_PROGRESS = false;
            Log.e("onError (" + errorCode + "):" + msg);
            // -3 is the code posted by mConnectTimeout, so a timed-out connection is torn down
            // before the service stops.
            if (errorCode == -3) {
                disconnect();
            }
            stopSelf(); // ensure sync service end.
        }

        @Override
        public void onDisconnect() {
            Log.d("onDisconnect");
            SYNCHRONIZE_IN_PROGRESS = false;
            stopSelf(); // ensure sync service end.
        }

        @Override
        public void onConnect() {
            Log.d("onConnect");
        }

        @Override
        public void onConnected() {
            Log.d("onConnected...");
            Log.d("TAG", "SCALE scaleFoundService : onConnected" + SYNCHRONIZE_IN_PROGRESS);
            // Guard so a connection that arrives after a cancel or timeout does not start reading
            // the scale.
            if (SYNCHRONIZE_IN_PROGRESS) {
                connectSuccessOnScale700();
            }
        }

        @Override
        public void onReady() {
            Log.d("onReady");
            Log.d("TAG", "SCALE scaleReady : connect" + SYNCHRONIZE_IN_PROGRESS);
            Log.d("Searching for device already pairing");
            // Only connects while a sync is still running; onReady after a cancel is ignored.
            if (SYNCHRONIZE_IN_PROGRESS) {
                connect();
            }


        }


        @Override
        public void onConnecting() {
            Log.d("onConnecting...");
        }
    };

    public SynchronizeOnScaleService() {
        super("SynchronizeOnScaleService");

    }

    /**
     * lancement du service de syncronisation
     * recuperer les device enregier dans shardprfrence
     * et aussi le user qu'il doit correspondre au device
     * et demerage le scan puis la connexion
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // From Android O a service started with startForegroundService must call
            // startForeground, so a minimum-importance channel and notification are created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    String CHANNEL_ID = getString(R.string.channel_id_MGC_services);
                    // The user-visible name of the channel.
                    CharSequence name = "MGC";
                    int importance = NotificationManager.IMPORTANCE_MIN;
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    notificationManager.createNotificationChannel(notificationChannel);
                    startForeground(1234, new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .build());
                }

            }

            /**
             * GET SAVED PAIRED DEVICE INFORMATIONS
             */
            PreferenceManager sharePref = PreferenceManager.getInstance();

            /**
             * USER DATA
             */

            mUser = ((ONConnectApplication) getApplication()).getCurrentUser();
            // The profile is set before the device is initialised, because mUser is passed to
            // initialyzeDevice in connectSuccessOnScale700.
            mUser.setProfil(sharePref.getOnScaleProfilUser());
            ((ONConnectApplication) getApplication()).setUser(mUser);
            // A background sync is never the first weigh-in, so the scale keeps its earlier
            // weighings whatever a first weigh-in screen set before.
            OnScale700.isRealFirstWeight = false;

            // The type picks which saved device, protocol and connectivity are loaded from
            // preferences.
            mType = intent.getIntExtra(PARAM_FIND_DEVICE_TYPE, -1);
            mDeviceInfo = sharePref.getLastDevice(mType);
            mProtocolName = sharePref.getProtocolForLastDevice(mType);
            mConnectivityName = sharePref.getConnectivityForLastDevice(mType);
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            boolean isBluetoothEnabled = bluetoothAdapter.isEnabled();

            // With Bluetooth off nothing starts and the service simply ends; no listener callback
            // runs.
            if (isBluetoothEnabled) {
                try {
                    // A type or protocol the factory cannot build ends up in the catch, which only
                    // logs.
                    mDevice = DeviceFactory.getDeviceStr(mType, mProtocolName, mConnectivityName);
                    stepOne();
                } catch (Exception e) {
                    Log.e(e.getMessage());
                    Log.e("Le mType de device n'est pas supportï¿½ par le tï¿½lï¿½phone mType=" + mType + ";ProtocoleName=" + mProtocolName + ";ConnectivityName=" + mConnectivityName);
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * on recrer l'objet device et on lance le scan
     */
    private void stepOne() {
        // The flag is set before init so the onReady and onConnected callbacks are accepted.
        SYNCHRONIZE_IN_PROGRESS = true;
        if (mDevice != null) {
            searchDevice();
        } else {
            SYNCHRONIZE_IN_PROGRESS = false;
            Log.e("Le mType de device n'est pas supportï¿½ par le tï¿½lï¿½phone mType=" + mType + ";ProtocoleName=" + mProtocolName + ";ConnectivityName=" + mConnectivityName);
        }
    }


    /**
     * Synchronized only on the reader; writers assign the field directly without the lock.
     */
    public static synchronized boolean synchronizeInProgress() {
        return SYNCHRONIZE_IN_PROGRESS;
    }

    /**
     * init bluetooth et commance a scanner avec un device pair
     */
    private void searchDevice() {
        IConnectivity iconnectivity = mDevice.getConnection();
        if (iconnectivity.isSupported(getApplicationContext())) {
            // Passes mDeviceListener so the connection reports back through its callbacks.
            iconnectivity.init(getApplicationContext(), mDeviceListener, null);
        } else {
            SYNCHRONIZE_IN_PROGRESS = false;
            Log.e("Le mType de device n'est pas supportï¿½ par le tï¿½lï¿½phone " + mDevice);
        }
    }

    /**
     * timer of 2min dans le cas la connexion time out
     * quand le handler déclenche le runnable le callback onerror sera appeler
     */
    private void connect() {
        Log.i("Connect --> mDeviceInfo = " + mDeviceInfo.getDeviceName());
        Log.d("TAG", "SCALE connect");
        // The timeout is armed before connect(); connectSuccessOnScale700 removes it, otherwise
        // onError(-3) fires after CONNECT_TIMEOUT. It runs on the main looper, since the service's own
        // looper quits once onHandleIntent returns.
        handlerConnect = new Handler(Looper.getMainLooper());
        handlerConnect.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
        mDevice.connect(mDeviceInfo);
    }

    /**
     * cette methode est appelee quand la connexion avec le device est organisee
     * on initylise le device et on recupere les donnees a travers un listner
     */
    @SuppressLint("MissingPermission")
    private void connectSuccessOnScale700() {
        // Cancels the pending timeout so it cannot disconnect a session that succeeded.
        handlerConnect.removeCallbacks(mConnectTimeout);
        mDevice.initialyzeDevice(
                new IGActivityDevice.IInitialyzeDeviceListener() {
                    @Override
                    public void onInitialyzeSuccess(GDeviceInfo d, Map<String, GProfil> existingProfils, List<Weight> oldWeights) {
                        Log.e(TAG, "LOG : initialyzeDevice");
                        // Only the first result is handled; the flag is cleared at once so a
                        // duplicate callback or a later timeout does nothing.
                        if (SYNCHRONIZE_IN_PROGRESS) {
                            SYNCHRONIZE_IN_PROGRESS = false;
                            Log.d(TAG, "connectSuccessOnScale700 : onInitialyzeSuccess");
                            // The scale is released before the upload starts, because the weights
                            // are already held in memory.
                            disconnect();
                            // With no stored weights nothing is uploaded and stopSelf is not
                            // called here.
                            if (oldWeights != null && oldWeights.size() > 0) {
                                OnScale700Manager.getInstance().setWeights(oldWeights);


                                Intent postMeasuresIntent = new Intent(SynchronizeOnScaleService.this, PostMeasuresToLinkDataService.class);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(postMeasuresIntent);//post data to server after connection
                                } else {
                                    startService(postMeasuresIntent);//post data to server after connection
                                }

                                stopSelf();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, Object msg) {
                        Log.e(TAG, "Error on initialisation");
                        if (SYNCHRONIZE_IN_PROGRESS) {
                            SYNCHRONIZE_IN_PROGRESS = false;

                            disconnect();
                            // Only error -1 with a message is sent to the UI as ERROR_BAD_PROFIL,
                            // with the message under "detail"; other errors only disconnect.
                            if (errorCode == -1) {
                                if (msg != null) {
                                    Intent intent = new Intent(ERROR_BAD_PROFIL);
                                    intent.putExtra("detail", msg.toString());
                                    LocalBroadcastManager.getInstance(SynchronizeOnScaleService.this).sendBroadcast(intent);
                                }
                            }

                        }
                    }
                },
                mDeviceInfo, mUser);
    }

    /**
     * quand le device se deconnecte on effectue son desenrigesterment
     * reset du listner et de protocol
     */

    protected static void disconnect() {
        // Each teardown step may throw when the device is in a partial state; the first failure
        // skips the rest and is only logged.
        try {
            mDevice.disconnect();
            mDevice.getConnection().setDeviceListener(null);
            mDevice.getProtocol().cancelOperation();
            mDevice.getConnection().unregisterBroadcast(true);
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * ceci est notre runnable qui va etre deneche quand notre handler aura fini son delay
     * delay lui par default 2min
     */
    private final Runnable mConnectTimeout = new Runnable() {

        @Override
        public void run() {
            // Goes through the same path as a device error, using code -3 so onError also
            // disconnects.
            mDeviceListener.onError(-3, "Connect timeout");
        }
    };

    /**
     * cancel the process of scan ,conacte,scanDevice
     */
    public static void cancelOperation() {
        // The flag is cleared first so callbacks that arrive during teardown are ignored.
        SYNCHRONIZE_IN_PROGRESS = false;
        if (handlerScan != null) {
            handlerScan.removeCallbacksAndMessages(null);
        }

        if (handlerConnect != null) {
            handlerConnect.removeCallbacksAndMessages(null);
        }

        try {
            if (mDevice != null) {
                mDevice.getProtocol().cancelOperation();
                disconnect();
                mDevice.stopServices();
                //wait scan stopped
                SystemClock.sleep(200);
            }
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }
}
