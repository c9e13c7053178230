/*
 * Runs the launch screen: it asks for location and storage permissions, checks that location
 * services are on, waits a fixed delay with a progress bar, then sends the user either to sign-in
 * or, with a stored access token and a network connection, fetches the user before moving on.
 * Control passes through checkPermissions, continueApp, init and TaskInitApp, then on older
 * Android versions through the Play services security provider installer, and ends in
 * showNextScreen. The flags isGPSAuthorizedByUser and isGPSEnabled, set along that path, decide
 * whether setLocation looks up an address. dismissFromResume is shared by the lifecycle callbacks
 * and the two error dialogs to decide whether closing a dialog finishes the screen.
 */
package com.pririlio.onconnect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.linkdata.AuthentificationAsyncTask;
import com.pririlio.onconnect.api.utils.Debug;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.WebServiceUtils;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.IPermissionsSetListener;
import com.pririlio.onconnect.utils.LocationUtils;
import com.pririlio.onconnect.utils.NetworkUtils;
import com.pririlio.onconnect.utils.ZendeskUtils;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Implements the provider install listener so the Play services installer reports back here;
 * success goes straight to showNextScreen, and failure gets there after an optional recovery
 * dialog.
 */
public class SplashScreenActivity  extends LaunchActivity implements ProviderInstaller.ProviderInstallListener{

    /**
     * Request code for the Play services recovery dialog; its result is caught in onActivityResult
     * to arm a retry.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * Milliseconds TaskInitApp sleeps in the background, so the splash stays up at least two
     * seconds after init is called.
     */
    private static final int TIMER_SS = 2000;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Request code for the system location settings screen; when that screen returns,
     * onActivityResult starts init.
     */
    private static final int REQUEST_ENABLE_GPS = 2;
    /**
     * Holds the activity for use inside anonymous listeners, where this would mean the listener
     * itself.
     */
    private final Context mThis = this;

    private GUser mUser;
    private ProgressBar progressBar;
    private Tracker mTracker;// Easy access for the tracker.
    AnalyticsApplication application;
    private boolean retryProviderInstall;
    /**
     * Starts true and is set false when the location settings check fails or the user cancels the
     * GPS dialog; setLocation needs both this and isGPSAuthorizedByUser.
     */
    private boolean isGPSEnabled=true;
    /**
     * Set from the permission report; a location denial always wins over a grant because denied
     * responses are applied last.
     */
    private boolean isGPSAuthorizedByUser=false;
    /**
     * Once true, onResume stops asking to turn Bluetooth on for the life of this activity
     * instance.
     */
    private boolean bluetoothDeclined;
    private PririlioAlertDialog gpsErrorDialog;
    private PririlioAlertDialog connectErrorDialog;
    /**
     * Set true only when onResume closes the connection error dialog; the dismiss listeners read
     * it, and each dialog button clears it before dismissing.
     */
    protected boolean dismissFromResume;

    /**
     * Built during field initialisation with this activity; continueApp and onActivityResult use
     * it for the location settings check.
     */
    final LocationUtils locationUtils = new LocationUtils(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
            if (ONConnectApplication.mode == 3) {
                // Remote debugging of WebView content is switched on only on KitKat or later and
                // only when the application mode is 3.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // [START shared_tracker]
        // Obtain the shared Tracker instance.

        application = (AnalyticsApplication)getApplication();
        application.getDefaultTracker();
        // [END shared_tracker]
        progressBar = (ProgressBar)findViewById(R.id.loadingProgressBar);
        // Preferences are loaded here, before the stored access token is read a few lines below.
        PreferenceManager.getInstance().load(this);

        // Configures the API with the same mode value before any web service call in the flow that
        // follows.
        OnConnectAPI.initConfig(ONConnectApplication.mode);

        /* access token passed as last segment of the launch URI; a link does not replace the token of a signed-in user */
        String deepLink = getIntent().getDataString();
        String storedToken = PreferenceManager.getInstance().getPririlioAccessToken();
        if(deepLink != null && (storedToken == null || storedToken.isEmpty())){
            // Keeps only the text after the last slash: a URI ending in /abc123 stores abc123;
            // with no slash, lastIndexOf returns -1, so the whole string is stored.
            deepLink = deepLink.substring(deepLink.lastIndexOf("/")+1);
            PreferenceManager.getInstance().setPririlioAccessToken(deepLink);
        }

        // This local variable of the same name hides the analytics field for the rest of onCreate;
        // both refer to the same application object.
        ONConnectApplication application = (ONConnectApplication) getApplication();
        application.setSynchro(false);

        ZendeskUtils.getInstance().init(this);

        // Starts the launch chain; everything after this runs from the permission callback.
        checkPermissions();
    }

    /**
     * Builds and shows the GPS-off dialog. The settings button opens the system location settings
     * for a result, and the cancel button marks GPS as off and calls init, so the flow goes on
     * either way.
     */
    private void buildAlertMessageNoGps() {
        gpsErrorDialog = new PririlioAlertDialog(this);

        gpsErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Finishes only when dismissFromResume is true; both buttons below clear the flag
                // first, so their own dismissal leaves the screen open.
                if (dismissFromResume) {
                    finish();
                }
            }
        });

        if ( !isFinishing() ) {
            View.OnClickListener goToSettingsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissFromResume = false;
                    gpsErrorDialog.dismiss();
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_GPS);
                }
            };

            View.OnClickListener listenerCancel = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissFromResume = false;
                    gpsErrorDialog.dismiss();
                    isGPSEnabled = false;
                    init();
                }
            };

            // An exception while showing the dialog is logged and swallowed; neither button
            // listener can then run, so init is not reached from here.
            try {
                gpsErrorDialog.showGpsError(goToSettingsClickListener, listenerCancel);
            } catch (Exception e) {
                com.pririlio.onconnect.api.utils.Log.e(e);
            }
        }
    }

    /**
     * Requests coarse location, fine location and external storage write through Dexter, turns the
     * report into flags, and then calls continueApp once.
     */
    private void checkPermissions() {
        final IPermissionsSetListener listener = new IPermissionsSetListener() {

            @Override
            public void onPermissionGranted() {
                isGPSAuthorizedByUser = true;
                Debug.setWritePermissionGranted(true);
                onBothCases();
            }

            @Override
            public void onPermissionsDenied() { }

            @Override
            public void onBothCases() {
                continueApp();
            }
        };

        MultiplePermissionsListener permissionsListener = new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {

                // On a partial grant, granted responses are applied first and denied ones after:
                // fine granted plus coarse denied leaves isGPSAuthorizedByUser false.
                if ( !report.areAllPermissionsGranted() ) {

                    for (PermissionGrantedResponse response : report.getGrantedPermissionResponses()) {
                        switch (response.getRequestedPermission().getName()) {
                            case Manifest.permission.ACCESS_FINE_LOCATION :
                            case Manifest.permission.ACCESS_COARSE_LOCATION:
                                isGPSAuthorizedByUser = true;
                                break;

                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                Debug.setWritePermissionGranted(true);
                                break;

                            default:
                                android.util.Log.d(TAG, "unknown permission type : " + response.getRequestedPermission().getName()  );
                        }
                    }

                    for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
                        switch (response.getRequestedPermission().getName()) {
                            case Manifest.permission.ACCESS_FINE_LOCATION :
                            case Manifest.permission.ACCESS_COARSE_LOCATION:
                                isGPSAuthorizedByUser = false;
                                break;

                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                Debug.setWritePermissionGranted(false);
                                break;

                            default:
                                android.util.Log.d(TAG, "unknown permission type : " + response.getRequestedPermission().getName()  );
                        }
                    }

                    listener.onBothCases();
                }
                else{
                    // All three were granted, so onPermissionGranted sets both flags true and
                    // continues through onBothCases.
                    listener.onPermissionGranted();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // No rationale is shown; the system request simply goes on.
                token.continuePermissionRequest();
            }
        };

        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(permissionsListener)
                .check();
    }

    /**
     * With location permission, the location settings check decides between init and the GPS
     * dialog; without it, init runs at once and isGPSEnabled keeps its value.
     */
    public void continueApp(){
        if (isGPSAuthorizedByUser ) {
            OnFailureListener listenerFailure = new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A resolvable failure shows the custom GPS dialog only on Android 6.0 and up;
                    // on older versions, and for any other failure, GPS is marked off and init
                    // proceeds.
                    if ( e instanceof ResolvableApiException ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            buildAlertMessageNoGps();
                        } else {
                            isGPSEnabled = false;
                            init();
                        }

                    } else {
                        isGPSEnabled = false;
                        init();
                    }
                }
            };

            OnSuccessListener listenerSuccess = new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    init();
                }
            };

            locationUtils.isLocationServiceEnabled(this, listenerFailure, listenerSuccess);

        }
        else{
            init();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the location settings screen, the check below changes isGPSEnabled only when
        // it fails with a resolvable exception, while init starts right away without waiting for
        // that result.
        if (requestCode == REQUEST_ENABLE_GPS) {

            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );

            OnFailureListener listenerFailure = new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if ( e instanceof ResolvableApiException ) {
                        isGPSEnabled = false; // Location settings are not satisfied, but this can be fixed  by showing the user a dialog.
                    }
                }
            };

            OnSuccessListener listenerSuccess = new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) { }
            };

            locationUtils.isLocationServiceEnabled(this, listenerFailure, listenerSuccess);
            init();
        }
        else if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Adding a delay before retrying to avoid possible immediate retries when onResume gets called.
            retryProviderInstall = true;
        }
        else if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
            // The user declined: not asked again on each resume of this screen
            bluetoothDeclined = true;
        }
        // Forwarded for every request code, after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tells the application this screen is visible; onPause reports leaving it under the name
        // Splashscreen.
        application.onInScreen();

        // ask the user to enable bluetooth if it is off, unless they declined it
        if ( !bluetoothDeclined && getSystemService(Context.BLUETOOTH_SERVICE)!= null && ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() != null && !((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled())
        {
            // The answer to this system prompt returns as REQUEST_ENABLE_BT; a result other than
            // OK sets bluetoothDeclined, so the prompt is not repeated.
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
        }

        // Returning while the connection error dialog is up closes it with dismissFromResume true,
        // so its dismiss listener keeps the activity open.
        if (connectErrorDialog != null && connectErrorDialog.isShowing()) {
            dismissFromResume = true;
            connectErrorDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        application.onOutScreen("Splashscreen");
    }

    /**
     * Init the app
     * || invoked during the splash screen time
     */
    private void init()
    {
        // Each call starts a new TaskInitApp; the progress bar it shows stays up until initFinish
        // hides it.
        new TaskInitApp().execute((Void) null);
    }

    /**
     * End the init
     * @param intent start intent, if null nothing is launched
     */
    private void initFinish(Intent intent) {

        // The progress bar is hidden even when intent is null.
        hideProgressBar();

        if (intent != null) {
            launchNextActivity(intent);
        }
    }

    @Override
    public void onProviderInstalled() {
        // Reached once Play services has installed or updated the security provider.
        showNextScreen();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // A resolvable error shows the Play services dialog, whose result returns as
        // ERROR_DIALOG_REQUEST_CODE and arms a retry in onPostResume; cancelling that dialog, or
        // an unresolvable error, moves on to the next screen without the provider.
        if (availability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            availability.showErrorDialogFragment(
                    this,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The user chose not to take the recovery action
                            onProviderInstallerNotAvailable();
                        }
                    });
        } else {
            // Google Play services is not available.
            onProviderInstallerNotAvailable();
        }
    }


    /**
     * Called when Google Play Services is not available on the user's device.
     */
    private void onProviderInstallerNotAvailable() {
        // This is reached if the provider cannot be updated for some reason. The app should
        // continue with only SSs in the trust store.
        showNextScreen();
    }

    private void hideProgressBar(){
        progressBar.setVisibility(View.GONE);
    }

    private void showProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the device address only when location is both permitted and enabled; otherwise, and
     * on a lookup error, the shared utility instance set up in onCreate gets a null location.
     */
    private void setLocation() {
        final ZendeskUtils zendeskUtils = ZendeskUtils.getInstance();

        if (isGPSAuthorizedByUser && isGPSEnabled ) {
            Log.d(TAG, "let's find address, bot auth and enabled");

           final LocationUtils locationHelper = new LocationUtils(this);

            LocationUtils.GetLocationListener listener = new LocationUtils.GetLocationListener() {
                @Override
                public void onAddressFound(String address) {
                    Log.d(TAG, address);

                    zendeskUtils.setLocation(address);
                    // Location updates stop after the first address is found.
                    locationHelper.stopLocationService();

                }

                @Override
                public void onError(String error) {
                    Log.d(TAG, error);
                    zendeskUtils.setLocation(null);
                }
            };

            locationHelper.getUserLocation(120000L, 10000, listener);

        } else{
            Log.d(TAG, "Address is null");
            zendeskUtils.setLocation(null);
        }

    }

    /**
     * Routes away from the splash: with no stored token it goes to AuthentActivity; with a token
     * but no network it shows the connection error dialog; otherwise it fetches the user with the
     * token.
     */
    private void showNextScreen() {

        // Started first, so the address lookup runs while the token branch below proceeds.
        setLocation();

        String accessToken = PreferenceManager.getInstance().getPririlioAccessToken();

        if(accessToken==null || accessToken.isEmpty()){
            Intent intent = new Intent(mThis,AuthentActivity.class);
            initFinish(intent);
        }else {

            if (!NetworkUtils.isConnected(mThis)) {
                connectErrorDialog = new PririlioAlertDialog(this);

                connectErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing through the OK button finishes the screen; closing from
                        // onResume, where dismissFromResume is true, keeps it open.
                        if (!dismissFromResume) {
                            finish();
                        }
                    }
                });

                if (!this.isFinishing()) {

                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissFromResume = false;
                            connectErrorDialog.dismiss();
                        }
                    };
                    try {
                        connectErrorDialog.showInternetError(listener);
                    } catch (Exception e) {
                        com.pririlio.onconnect.api.utils.Log.e(e);
                    }
                }

            } else {

                // On success the user is saved and measures are requested with a null argument;
                // any request error sends the user to AuthentActivity instead.
                WebServiceUtils.getUserInformation(mThis, accessToken, new AuthentificationAsyncTask.IAuthentListener() {
                    @Override
                    public void onRequestSuccess(GUser pUser) {
                        saveUserInformation(pUser);
                        getUserMeasures(null);
                    }

                    @Override
                    public void onRequestError(String backMessage) {
                        Intent intent = new Intent(mThis, AuthentActivity.class);
                        initFinish(intent);
                    }
                });
            }
        }

    }

    /**
     * Async task that keeps the splash screen shown for a while before moving on
     *
     */
    public class TaskInitApp extends AsyncTask<Void, Integer, Void>{

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected Void doInBackground(Void... args)
        {
            try
            {
                // Runs off the main thread; an interrupt only ends the wait early, after printing
                // the stack trace.
                Thread.sleep(TIMER_SS);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Below Android 6.0 the security provider is installed first and its listener
            // continues the flow; from 6.0 on, showNextScreen is called directly.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                ProviderInstaller.installIfNeededAsync(mThis, SplashScreenActivity.this);
            else
                showNextScreen();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Retries the provider install once after returning from the recovery dialog; the flag is
        // cleared in every case, so later resumes do not retry.
        if (retryProviderInstall) {
            // We can now safely retry installation.
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        retryProviderInstall = false;
    }
}
