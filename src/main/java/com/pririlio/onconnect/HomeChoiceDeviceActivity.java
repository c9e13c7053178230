/*
 * Shows the home dashboard for one stored device, either an OnMove200 or an OnScale700, chosen by
 * the integer passed in PARAM_FIND_DEVICE_TYPE. onCreate wires the views and click listeners and
 * registers a local broadcast receiver. onResume reloads preferences, sends the user to
 * HomeActivity when no device of that type is stored, and otherwise builds the matching half of
 * the screen. For the scale, a LinkData measures request runs first; its listener saves the newest
 * weight, then initializeOnScaleUi draws the donut chart, starts the upload service when
 * OnScale700Manager holds weights and may show the rating dialog. The transfer and weigh buttons
 * both pass location permission and location service checks, and resume through onActivityResult
 * after a visit to the system settings.
 */
package com.pririlio.onconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.activity.model.Weight;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.device.OnMove200;
import com.pririlio.onconnect.api.device.OnScale700;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.linkdata.measures.GetUserMeasuresAsyncTask;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.OnScale700Manager;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.dialog.PririlioGrowls;
import com.pririlio.onconnect.dialog.PririlioInfoDialog;
import com.pririlio.onconnect.dialog.PririlioRateDialog;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.service.DKTCAlertService;
import com.pririlio.onconnect.service.PairingOnScaleService;
import com.pririlio.onconnect.service.PostMeasuresToLinkDataService;
import com.pririlio.onconnect.service.SynchronizeOnScaleService;
import com.pririlio.onconnect.utils.IPermissionsSetListener;
import com.pririlio.onconnect.utils.LocationUtils;
import com.pririlio.onconnect.utils.ZendeskUtils;
import com.pririlio.onconnect.utils.ui.DonutChart;
import com.pririlio.onconnect.utils.ui.OpenButton;
import com.pririlio.onconnect.utils.ui.OpenImageButton;
import com.pririlio.onconnect.utils.ui.tooltips.ToolTip;
import com.pririlio.onconnect.utils.ui.tooltips.ToolTipCustomView;
import com.pririlio.onconnect.utils.ui.tooltips.ToolTipRelativeLayout;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Builds on PairingActivity, whose launchAppairage, launchPairingOnScale and active flag are used
 * below; the screen state in these fields is rebuilt on every onResume.
 */
public class HomeChoiceDeviceActivity extends PairingActivity {
    public static final String TAG = HomeChoiceDeviceActivity.class.getSimpleName();
    /**
     * Name of the parameter received in intent, for indicating type of device to find (type) <br>
     * Type is type of GDeviceInfo to find.
     */
    public static final String PARAM_FIND_DEVICE_TYPE = "PARAM_FIND_DEVICE_TYPE";

    /* Nombre de jrs mini pour que popup de notation OS700 apparaisse après annulation */
    private static final long ONE_WEEK_LIMIT = 7;
    /* Nombre mini de synchronisations nécessaire pour afficher popup de notation après annulation */
    private static final int SUCCESSFUL_SYNCHRO_NUMBER_LIMIT = 5;

    /* Nombre de fois où on peut annuler la popup de notation avant qu'elle ne s'affiche plus */
    private static final int LAST_RATE_CANCEL_NB_LIMIT = 2;

    /**
     * Device type read once in onCreate; each onResume uses it to pick the stored device and to
     * decide which device layout to hide.
     */
    private int typeScreen;
    private OpenImageButton btPreferences, btTransfererSeance, btUpdateFastFix;
    private Button btNewWeight;
    private OpenButton btMoreDetails;
    private ProgressBar progressBar;
    private View lnkApropos, lnkMentionsLegales, lnkSupport, llEnd;
    private DonutChart donutChart;
    /**
     * Analytics screen name set in onResume for the shown device type and reported by onPause; it
     * stays null when onResume redirected because no device was stored.
     */
    private String screenName = null;

    /**
     * Last stored device of typeScreen; only its null check is used, to redirect to HomeActivity.
     */
    private GDeviceInfo mDeviceInfo;
    /**
     * Current user, refreshed on each onResume; the measures listener writes the latest raw 181
     * value into it.
     */
    private GUser mUser;

    /**
     * Title blocks for each device plus the scroll view content; initializeOnScaleUi sizes the
     * first-launch tooltip frame to the content's height.
     */
    private RelativeLayout rlOnMove200, rlOnScale700, mRlChildScrollView;

    /**
     * Built afresh in each measures success callback from the returned entries, and saved to
     * preferences only if it got a date.
     */
    private Weight lastWeightFromLD;

    /**
     * Tooltips currently on screen, or null; each is set back to null by its own clicked listener,
     * and dismissTooltip clicks any that remain.
     */
    private ToolTipCustomView mToolTipTransfertSeance, mToolTipfastFix, mToolTipMePeser;
    /**
     * Container the tooltips are drawn into; initializeOnScaleUi may replace it with a second
     * frame on first launch.
     */
    private ToolTipRelativeLayout mToolTipFrameLayout;

    // Analytics application (Google Analytics tracker)
    AnalyticsApplication application;

    /**
     * Receiver used to refresh the UI when a new weight is received
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while the inherited active flag is false; the receiver stays registered from
            // onCreate to onDestroy, so broadcasts can also arrive while the activity is paused.
            if (active) {
                String intentAction = intent.getAction();
                if ("update-device-home-weight".equals(intentAction)) {
                    PririlioGrowls pririlioGrowls = new PririlioGrowls(HomeChoiceDeviceActivity.this);
                    pririlioGrowls.showGrowlNewWeight(true);
                    PreferenceManager preferenceManager = PreferenceManager.getInstance(); // on peut aller plus vite en utilisant le singleton.
                    // Redraws the chart from the weight stored in preferences, not from the
                    // intent, so the new weight appears only if it was saved before the broadcast
                    // was sent.
                    initializeDonutChart(preferenceManager.getLastWeight());

                    // The first callback logs the popup screen, the second logs and opens the
                    // store intent held by DKTCAlertService, the third logs leaving the popup
                    // screen.
                    DKTCAlertService.getInstance().displayPopupAfterSync(HomeChoiceDeviceActivity.this, () -> application.onInScreen("Decathlon Connect popup"), (v) -> {
                        // lancement de l'intent vers le store
                        application.onInScreen("Decathlon Connect store link");
                        startActivity(DKTCAlertService.getInstance().getIntent());
                    }, v -> application.onOutScreen("Decathlon Connect popup"));
                }
            }
        }
    };

    /**
     * Shared by the five main buttons; identity checks pick the action, and any open tooltip is
     * dismissed before the action runs.
     */
    private final OnClickListener uiClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissTooltip();
            if (v == btTransfererSeance) {
                launchTransfer();
            } else if (v == btUpdateFastFix) {
                // The fast-fix button runs the same transfer flow but asks for screen 1 instead of
                // the default 8.
                launchTransfer(1);
            } else if (v == btPreferences) {
                startActivity(new Intent(HomeChoiceDeviceActivity.this, PreferenceActivity.class));
            } else if (v == btNewWeight) {
                // Checked before any location check, so a running sync stops the weigh flow with
                // only a toast.
                if (SynchronizeOnScaleService.synchronizeInProgress()) {
                    //une synchro Ros et une pesee ne peuvent pas s'executer en parallele
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.SynchroOnScale700InProgress), Toast.LENGTH_SHORT).show();
                } else launchNewWeight();

            } else if (v == btMoreDetails) {
                // Opens the web view page selected by WV_MY_BODY.
                Intent intent = new Intent(HomeChoiceDeviceActivity.this, WvBackActivity.class);
                intent.putExtra("wv_extra", WvBackActivity.WV_MY_BODY);
                HomeChoiceDeviceActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * Handles the about, legal and support links, with the same dismiss-first rule as
     * uiClickListener.
     */
    private final OnClickListener lnkClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissTooltip();
            if (v == lnkApropos) {
                new PririlioInfoDialog(HomeChoiceDeviceActivity.this).showAbout();
            } else if (v == lnkMentionsLegales) {
                new PririlioInfoDialog(HomeChoiceDeviceActivity.this).showCGU();
            } else if (v == lnkSupport) {
                ZendeskUtils.getInstance().launchZendesk();
            }

        }
    };


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_choice_device);

        application = (AnalyticsApplication) getApplication();
        application.getDefaultTracker();

        rlOnMove200 = findViewById(R.id.rlTitleOnMove200);
        rlOnScale700 = findViewById(R.id.rlTitleOnScale700);
        mRlChildScrollView = findViewById(R.id.relativeLayoutChildScrollView);
        // Registered here and removed in onDestroy, so the receiver lives for the whole activity
        // rather than only while resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("update-device-home-weight"));

        OpenButton backButton = findViewById(R.id.actionBarRetour);
        if (backButton != null)
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        // récupération des extra
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing; onResume then looks up a stored device of type
        // 0 and redirects home if there is none.
        typeScreen = intent.getIntExtra(PARAM_FIND_DEVICE_TYPE, 0);

        btUpdateFastFix = findViewById(R.id.btUpdateFastFix);
        // Hidden from the start; its listener is still set below and initializeFastFixUi still
        // updates its icons.
        btUpdateFastFix.setVisibility(View.GONE);

        btTransfererSeance = findViewById(R.id.btTransfertSeance);
        // The subtitle takes the fixed name ONmove as its format argument, for both this button
        // and the preferences button.
        btTransfererSeance.setSubtitle(getString(R.string.HomeTransfertButtonLine2, "ONmove"));
        btTransfererSeance.refreshUI();

        btPreferences = findViewById(R.id.btPreferences);
        btPreferences.setSubtitle(getString(R.string.HomePreferencesButtonLine2, "ONmove"));
        btPreferences.refreshUI();

        btNewWeight = findViewById(R.id.btNewWeight);

        llEnd = findViewById(R.id.llEnd);

        btMoreDetails = findViewById(R.id.btMoreDetails);

        btTransfererSeance.setOnClickListener(uiClickListener);
        btUpdateFastFix.setOnClickListener(uiClickListener);
        btPreferences.setOnClickListener(uiClickListener);
        btNewWeight.setOnClickListener(uiClickListener);
        btMoreDetails.setOnClickListener(uiClickListener);

        donutChart = findViewById(R.id.donutChart);

        progressBar = findViewById(R.id.loadingProgressBar);

        lnkApropos = findViewById(R.id.btApropos);
        lnkMentionsLegales = findViewById(R.id.btMentionsLegales);
        lnkSupport = findViewById(R.id.btSupport);

        lnkApropos.setOnClickListener(lnkClickListener);
        lnkMentionsLegales.setOnClickListener(lnkClickListener);
        lnkSupport.setOnClickListener(lnkClickListener);
    }


    /**
     * Change navigation to next activity
     */
    private void launchNewWeight() {
        // Four outcomes: permission with location on starts takeNewWeight; permission with
        // location off shows the enable-only dialog; no permission shows the authorize-only or
        // authorize-and-enable dialog depending on the location state. Every dialog button opens
        // the system location settings with REQUEST_ENABLE_GPS_S700, which onActivityResult maps
        // back to takeNewWeight.
        LocationUtils locationUtils = new LocationUtils(this);
        locationUtils.isLocationPermitted(this, new IPermissionsSetListener() {

            @Override
            public void onPermissionGranted() {
                // Check if location service is available
                OnFailureListener onFailureListener = new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Only a ResolvableApiException shows a dialog; any other failure ends the
                        // flow with nothing shown.
                        if (exception instanceof ResolvableApiException) {
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, LocationUtils.REQUEST_ENABLE_GPS_S700);
                                }
                            };
                            locationUtils.buildAlertMessageNoGps(HomeChoiceDeviceActivity.this, onClickListener, LocationUtils.CASE_ENABLE_ONLY);
                        }
                    }
                };

                OnSuccessListener<LocationSettingsResponse> onSuccessListener = new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        takeNewWeight();
                    }
                };

                locationUtils.isLocationServiceEnabled(HomeChoiceDeviceActivity.this, onFailureListener, onSuccessListener);
            }

            @Override
            public void onPermissionsDenied() {
                // Navigate to permission request page
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, LocationUtils.REQUEST_ENABLE_GPS_S700);
                    }
                };

                // Check if location service is available
                OnFailureListener onFailureListener = new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        if (exception instanceof ResolvableApiException) {
                            locationUtils.buildAlertMessageNoGps(HomeChoiceDeviceActivity.this, onClickListener, LocationUtils.CASE_AUTHORIZE_AND_ENABLE); // Both permission and location service are missings
                        }
                    }
                };

                OnSuccessListener<LocationSettingsResponse> onSuccessListener = new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // Location is on but permission is missing, so the dialog asks only for
                        // authorization; its button still opens the location source settings.
                        locationUtils.buildAlertMessageNoGps(HomeChoiceDeviceActivity.this, onClickListener, LocationUtils.CASE_AUTHORIZE_ONLY);
                    }
                };

                locationUtils.isLocationServiceEnabled(HomeChoiceDeviceActivity.this, onFailureListener, onSuccessListener);
            }

            @Override
            public void onBothCases() {
                // Do nothing
            }
        });
    }

    /**
     * Change navigation to next activity
     */
    private void takeNewWeight() {
        PreferenceManager pref = PreferenceManager.getInstance();
        // Reloads stored preferences so the same-day check sees a weight saved since the last
        // load.
        pref.load(this);
        //On calcule si la derniere pesee a eu lieu aujourd'hui.
        Weight lastWeight = pref.getLastWeight();
        boolean haveWeightToday;
        if (lastWeight == null) haveWeightToday = false;
        else {
            Date now = new Date();
            // Compares calendar days only: a weight at 23:50 and a tap at 00:05 the next day count
            // as different days, so no warning appears.
            haveWeightToday = DateUtils.isSameDay(now, lastWeight.getDate());
        }

        // A second weigh-in on the same day needs confirmation in a dialog; its cancel button only
        // closes it.
        if (haveWeightToday) {
            final PririlioAlertDialog alert = new PririlioAlertDialog(this);
            alert.showWeightAgain(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In both branches any running scale pairing is cancelled and its service
                    // stopped before the help step opens.
                    PairingOnScaleService.cancelOperation();
                    stopService(new Intent(HomeChoiceDeviceActivity.this, PairingOnScaleService.class));
                    Intent intent = new Intent(HomeChoiceDeviceActivity.this, HelpAppairageStep5Activity.class);
                    // The result goes to onActivityResult, whose final branch restarts scale
                    // pairing on RESULT_OK for any request code other than the two location ones.
                    startActivityForResult(intent, SynchronizeActivity.MODE_NOT_FIRST_WEIGHT);
                    alert.dismiss();
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
        } else {
            PairingOnScaleService.cancelOperation();
            stopService(new Intent(HomeChoiceDeviceActivity.this, PairingOnScaleService.class));
            Intent intent = new Intent(HomeChoiceDeviceActivity.this, HelpAppairageStep5Activity.class);
            startActivityForResult(intent, SynchronizeActivity.MODE_NOT_FIRST_WEIGHT);
        }
    }

    /**
     * Change navigation to next activity
     */
    private void launchTransfer(int... intScreen) {
        // Same permission and location checks as launchNewWeight, with REQUEST_ENABLE_GPS_OM as
        // request code; intScreen is an optional screen number forwarded to launchAppairage.
        LocationUtils locationUtils = new LocationUtils(this);
        locationUtils.isLocationPermitted(this, new IPermissionsSetListener() {

            @Override
            public void onPermissionGranted() {
                // Check if location service is available
                OnFailureListener onFailureListener = new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        if (exception instanceof ResolvableApiException) {
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LocationUtils.REQUEST_ENABLE_GPS_OM);
                                }
                            };
                            locationUtils.buildAlertMessageNoGps(HomeChoiceDeviceActivity.this, onClickListener, LocationUtils.CASE_ENABLE_ONLY);
                        }
                    }
                };

                OnSuccessListener<LocationSettingsResponse> onSuccessListener = new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // Screen 8 is the default; a call with an argument, such as
                        // launchTransfer(1) from the fast-fix button, uses its first value and
                        // ignores any others.
                        int screen = 8;
                        if(intScreen != null && intScreen.length > 0)
                            screen = intScreen[0];
                        // Starts OnMove200 pairing through the inherited launchAppairage with the
                        // device name, its broadcast and type constants, the two BLE strings, the
                        // chosen screen and false.
                        launchAppairage("ONmove", OnMove200.ONMOVE200_BROADCAST, OnMove200.ONMOVE200_TYPE, "BLE", "BLE_V3", screen, false);
                    }
                };

                locationUtils.isLocationServiceEnabled(HomeChoiceDeviceActivity.this, onFailureListener, onSuccessListener);
            }

            @Override
            public void onPermissionsDenied() {
                // Navigate to permission request page
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LocationUtils.REQUEST_ENABLE_GPS_OM);
                    }
                };

                // Check if location service is available
                OnFailureListener onFailureListener = new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        if (exception instanceof ResolvableApiException) {
                            locationUtils.buildAlertMessageNoGps(HomeChoiceDeviceActivity.this, onClickListener, LocationUtils.CASE_AUTHORIZE_AND_ENABLE); // Both permission and location service are missings
                        }
                    }
                };

                OnSuccessListener<LocationSettingsResponse> onSuccessListener = new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        locationUtils.buildAlertMessageNoGps(HomeChoiceDeviceActivity.this, onClickListener, LocationUtils.CASE_AUTHORIZE_ONLY);
                    }
                };

                locationUtils.isLocationServiceEnabled(HomeChoiceDeviceActivity.this, onFailureListener, onSuccessListener);
            }

            @Override
            public void onBothCases() {
                // Do nothing
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reruns the flow that opened the location settings, but only on RESULT_OK; launchTransfer
        // is called with no argument here, so a retry started from the fast-fix button uses screen
        // 8.
        if (requestCode == LocationUtils.REQUEST_ENABLE_GPS_OM) {
            if (resultCode == RESULT_OK) {
                launchTransfer();
            }
        } else if (requestCode == LocationUtils.REQUEST_ENABLE_GPS_S700) {
            if (resultCode == RESULT_OK) {
                takeNewWeight();
            }
        } else if (resultCode == RESULT_OK) {
            // Any other request code that returns RESULT_OK restarts scale pairing through the
            // inherited method.
            launchPairingOnScale(); //redemarrage du pairing onscale
        }
    }

    /**
     * Initialize Zendesk with devices
     */
    private void initializeZendesk() {
        PreferenceManager pref = PreferenceManager.getInstance();
        pref.load(this);
        // Hands ZendeskUtils the last stored device of each type; either may be null, as the
        // checks in initializeOnMoveUi and initializeOnScaleUi show.
        ZendeskUtils.getInstance().setDevices(pref.getLastDevice(OnMove200.ONMOVE200_TYPE), pref.getLastDevice(OnScale700.ONSCALE700_TYPE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager pref = PreferenceManager.getInstance();
        // Reloaded on every resume so a device or weight stored by another screen is seen here.
        pref.load(this);

        application.onInScreen();

        mUser = ((ONConnectApplication) getApplication()).getCurrentUser();

        mDeviceInfo = pref.getLastDevice(typeScreen);

        // With no stored device of this type the user is sent to HomeActivity; finish does not end
        // this method, so initializeZendesk below still runs.
        if (mDeviceInfo == null) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            switch (typeScreen) {
                case OnScale700.ONSCALE700_TYPE:
                    screenName = "Dashboard Scale 700";
                    LinearLayout rlOnMove = findViewById(R.id.rlOnMove200);
                    rlOnMove.setVisibility(View.GONE);
                    // The spinner stays until a measures callback hides it; the OnScale layout
                    // itself is built only in those callbacks.
                    progressBar.setVisibility(View.VISIBLE);
                    //On regarde si on a une nouvelle mesure
                    try {
                        // Results arrive later through getUserMeasuresListener; this catch covers
                        // only exceptions thrown while starting the request.
                        LinkData.getUserMeasures(mUser, 1, getUserMeasuresListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case OnMove200.ONMOVE200_TYPE:
                    screenName = "Dashboard ONmove";
                    LinearLayout rlOnScale = findViewById(R.id.rlOnScale700);
                    rlOnScale.setVisibility(View.GONE);
                    // The ONmove path needs no network call, so its layout and fast-fix icon are
                    // set right away.
                    initializeOnMoveUi();
                    initializeFastFixUi();
                    break;
            }
        }

        initializeZendesk();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        application.onOutScreen(screenName);
    }

    @Override
    public void onBackPressed() {
        // Bouton retour physique : retour a l'accueil.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Simulates a click on every tooltip field that is not null; the clicked listeners attached in
     * the init methods are what set those fields back to null.
     */
    public void dismissTooltip() {
        if (mToolTipTransfertSeance != null) {
            mToolTipTransfertSeance.callOnClick();
        }
        if (mToolTipfastFix != null) {
            mToolTipfastFix.callOnClick();
        }
        if (mToolTipMePeser != null) {
            mToolTipMePeser.callOnClick();
        }
    }

    private void initializeOnMoveUi() {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        if (preferenceManager.getLastDevice(OnMove200.ONMOVE200_TYPE) == null) {
            rlOnMove200.setVisibility(View.GONE);
        } else {
            rlOnMove200.setVisibility(View.VISIBLE);

            // The transfer tooltip is shown once, and only to users with no stored OnScale700; the
            // flag is cleared right after so later resumes skip it.
            if (preferenceManager.getLastDevice(OnScale700.ONSCALE700_TYPE) == null
                    && preferenceManager.isShowFirstOnMove()) {
                // initializeOnScaleUi, which assigns mToolTipFrameLayout, is not called on the ONmove
                // path, so it is assigned here.
                mToolTipFrameLayout = findViewById(R.id.activity_main_tooltipframelayout);
                mToolTipTransfertSeance = mToolTipFrameLayout.showToolTipCustomForView(new ToolTip().withText(R.string.TooltipHomeTransfert)
                                .withColor(getResources().getColor(R.color.grey2)).withShadow(false).withPosition(ToolTip.POSITION_BELOW),
                        findViewById(R.id.btTransfertSeance));
                mToolTipTransfertSeance.setOnToolTipCustomViewClickedListener(new ToolTipCustomView.OnToolTipCustomViewClickedListener() {
                    @Override
                    public void onToolTipCustomViewClicked(ToolTipCustomView toolTipView) {
                        mToolTipTransfertSeance = null;
                    }
                });

                preferenceManager.setShowFirstOnMove(false);
            }
        }
    }

    /**
     * Nous allons initialiser l'UI de l'ONScale700.
     */
    private void initializeOnScaleUi() {
        PreferenceManager pref = PreferenceManager.getInstance();

        // Called from both measures callbacks; with no stored scale only the title block is
        // hidden, and the rating check at the end still runs.
        if (pref.getLastDevice(OnScale700.ONSCALE700_TYPE) == null) {
            rlOnScale700.setVisibility(View.GONE);
        } else {
            rlOnScale700.setVisibility(View.VISIBLE);

            // While a scale is stored, the llEnd block is hidden and the help button is shown with
            // a link to GlobalHelpActivity.
            llEnd.setVisibility(View.GONE);

            Button btHelpAddDevice = findViewById(R.id.btHelpScale700);
            btHelpAddDevice.setVisibility(View.VISIBLE);
            btHelpAddDevice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeChoiceDeviceActivity.this, GlobalHelpActivity.class);
                    startActivity(intent);
                }
            });

            // The main tooltip frame is the default; on first launch it is replaced below by the
            // home frame, which is stretched to cover the scroll content.
            mToolTipFrameLayout = findViewById(R.id.activity_main_tooltipframelayout);

            if (pref.isShowFirstScale700()) {
                mToolTipFrameLayout = findViewById(R.id.activity_homec_tooltipframelayout);

                mRlChildScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removes itself on the first layout pass so the frame is sized
                                // once, after mRlChildScrollView has a real height; before layout
                                // getHeight returns 0.
                                mRlChildScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) mToolTipFrameLayout.getLayoutParams();
                                rlParams.height = mRlChildScrollView.getHeight();
                                mToolTipFrameLayout.setLayoutParams(rlParams);
                            }
                        }
                );

                mRlChildScrollView.invalidate();
                // A tap anywhere on the content area dismisses any open tooltip; this listener
                // stays set after the tooltip is gone.
                mRlChildScrollView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTooltip();
                    }
                });

                mToolTipMePeser = mToolTipFrameLayout.showToolTipCustomForView(new ToolTip().withText(R.string.TooltipHomeScaleSynchronize)
                                .withColor(getResources().getColor(R.color.grey2)).withShadow(false).withPosition(ToolTip.POSITION_BELOW),
                        findViewById(R.id.btNewWeight));

                mToolTipMePeser.setOnToolTipCustomViewClickedListener(new ToolTipCustomView.OnToolTipCustomViewClickedListener() {
                    @Override
                    public void onToolTipCustomViewClicked(ToolTipCustomView toolTipView) {
                        mToolTipMePeser = null;
                    }
                });

                // Cleared right away so this tooltip appears only on the first dashboard shown
                // with a scale.
                PreferenceManager.getInstance().setShowFirstScale700(false);
            }

            // On met a jour la date et l'heure de la derniere pesee
            Weight weight = pref.getLastWeight();
            // With a stored weight the chart block and title show; otherwise only the no-weight
            // text is visible.
            if (weight != null) {
                LinearLayout llWeight = findViewById(R.id.llDonutChart);
                llWeight.setVisibility(View.VISIBLE);

                TextView tvNoWeight = findViewById(R.id.tvNoWeight);
                tvNoWeight.setVisibility(View.GONE);
                TextView tvTitle = findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);

                initializeDonutChart(weight);
            } else {
                TextView tvTitle = findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.GONE);
                LinearLayout llWeight = findViewById(R.id.llDonutChart);
                llWeight.setVisibility(View.GONE);

                TextView tvNoWeight = findViewById(R.id.tvNoWeight);
                tvNoWeight.setVisibility(View.VISIBLE);
            }

            // A non-null weight list in OnScale700Manager starts the upload service; from Android
            // O startForegroundService is used, which requires the service to call startForeground
            // soon after it starts.
            if (OnScale700Manager.getInstance().getWeights() != null) {
                Intent intent = new Intent(this, PostMeasuresToLinkDataService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else startService(intent);
            }
        }
        // Runs on every call of this method, whether or not a scale is stored.
        showRatingDialog();
    }

    private void showRatingDialog() {
        final PreferenceManager pref = PreferenceManager.getInstance();

        com.pririlio.onconnect.api.utils.Log.d(TAG, "success nb : " + pref.getOS700SucessfulSynchroNumber() + " cancel nb : " + pref.getLastRateCancelNB());

        // ONConnectApplication modes 4 to 7 never show the rating prompt.
        if (ONConnectApplication.mode == 4 || ONConnectApplication.mode == 5 ||
                ONConnectApplication.mode == 6 || ONConnectApplication.mode == 7) return;

        // All five conditions must hold. Days since the last cancel use whole-day integer
        // division: 6 days 23 hours gives 6, below ONE_WEEK_LIMIT, so no dialog. Once
        // getLastRateCancelNB reaches 2 the dialog no longer appears.
        if (pref.getShowRateDialog() && !pref.getRateOS700Done()
                && pref.getLastRateCancelNB() < LAST_RATE_CANCEL_NB_LIMIT
                && (((Calendar.getInstance().getTimeInMillis() - pref.getLastRateCancelDate()) / (1000 * 60 * 60 * 24)) >= ONE_WEEK_LIMIT)
                && pref.getOS700SucessfulSynchroNumber() >= SUCCESSFUL_SYNCHRO_NUMBER_LIMIT) {
            PririlioRateDialog pririlioRateDialog = new PririlioRateDialog(this);
            pririlioRateDialog.showRateOS700(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks rating done before opening the rating web page, so getRateOS700Done
                    // blocks every later prompt.
                    pref.saveRateOS700Done();
                    com.pririlio.onconnect.api.utils.Log.d(TAG, "hello !");
                    Intent intent = new Intent(HomeChoiceDeviceActivity.this, WvActivity.class);
                    intent.putExtra("wv_extra", WvActivity.WV_RATE_S_700);
                    startActivity(intent);
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel records the click and a cancel date through the preference manager;
                    // these are the values the count and day checks above read.
                    pref.saveRateCancelClicked();
                    pref.saveRateCancelDate();
                }
            });
        }
    }

    /**
     * Called from initializeOnScaleUi and from the broadcast receiver; weight must not be null,
     * since its fields are read below without a check.
     */
    private void initializeDonutChart(Weight weight) {
        GUser user = ((ONConnectApplication) getApplication()).getCurrentUser();

        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_pesee1));

        // The date line is filled only when a current user exists: the formatted date, a line
        // break, then the first name followed by (P2) for profile 2.
        if (user != null) {
            String prenom = user.getFirstName();

            String profil = user.getProfil();

            String titleDate = getResources().getString(R.string.LastWeightSubTitle);

            String date = sdf.format(weight.getDate());

            TextView tvTitleDate = findViewById(R.id.tvTitleDate);
            tvTitleDate.setText(date + System.getProperty("line.separator") + prenom + " (P" + profil + ")");
        }

        // On affiche le poids
        DecimalFormat df = new DecimalFormat("0.#");
        df.setRoundingMode(RoundingMode.HALF_UP);
        TextView tvWeight = findViewById(R.id.tvWeight);
        // Adds 0.001 before HALF_UP rounding to one decimal so a float stored just under a half
        // rounds up, e.g. 72.2499 becomes 72.2509 and shows 72.3; 72.0 shows as 72, and the comma
        // swap keeps a dot in locales that format with a comma.
        tvWeight.setText(df.format(weight.getmWeight() + 0.001).replace(",", "."));

        // On affiche les mesures avec le donut chart
        TextView tvItemBone = findViewById(R.id.tvItemBone);
        TextView tvItemMuscle = findViewById(R.id.tvItemMuscle);
        TextView tvItemFat = findViewById(R.id.tvItemFat);
        TextView tvItemOther = findViewById(R.id.tvItemOther);
        // One decimal with DecimalFormat's default HALF_EVEN rounding; a value under 1 prints
        // without a leading zero, e.g. .5.
        DecimalFormat df2 = new DecimalFormat("##.0");

        float bone = weight.getmBoneDensity();
        // The bone value is treated as a percent of body weight and shown in kilograms: 72.5 kg
        // with bone 4 gives 72.5 / 100 × 4 = 2.9 kg.
        tvItemBone.setText(df2.format(weight.getmWeight() / 100f * bone) + " kg");
        tvItemMuscle.setText(Math.round(weight.getmMuscleMassRatio()) + " %");
        tvItemFat.setText(Math.round(weight.getmBodyFatRatio()) + " %");

        int pctMuscle = Math.round(weight.getmMuscleMassRatio());
        int pctFat = Math.round(weight.getmBodyFatRatio());
        int pctBone = Math.round(bone);

        // The chart gets three rounded percentages; muscle and fat use the same rounded values as
        // their labels, and bone uses its raw value rounded.
        donutChart.refreshUi(pctBone, pctMuscle, pctFat);
        donutChart.refreshDrawableState();
    }

    /**
     * A missing fast-fix update date counts as out of date and shows the update icons.
     */
    private void initializeFastFixUi() {
        Date lastUpdate = PreferenceManager.getInstance().getDateLastUpdateFastFix();

        if (lastUpdate != null) {
            checkIfFastFixErase(lastUpdate);
        } else setFastFixErase();
    }

    private void checkIfFastFixErase(Date dateLastUpdateFastFix) {
        Date actualDate = new Date();
        long difference = actualDate.getTime() - dateLastUpdateFastFix.getTime();
        // Whole days by integer division: 2 days 23 hours gives 2, so the synchro icons stay; from
        // exactly 3 days the update icons show.
        if (difference / (1000 * 60 * 60 * 24) >= 3) {
            //la MAJ date de plus de 3 jours
            setFastFixErase();
        } else setFastFixGood();
    }

    /**
     * ic_maj_grey normally and ic_maj when pressed, for a fast-fix update that is missing or at
     * least 3 days old.
     */
    private void setFastFixErase() {
        btUpdateFastFix.setImNormal(getResources().getDrawable(R.drawable.ic_maj_grey));
        btUpdateFastFix.setImPressed(getResources().getDrawable(R.drawable.ic_maj));
        btUpdateFastFix.refreshUI();
    }

    /**
     * ic_synchro_grey normally and ic_synchro when pressed, for an update less than 3 whole days
     * old.
     */
    private void setFastFixGood() {
        btUpdateFastFix.setImNormal(getResources().getDrawable(R.drawable.ic_synchro_grey));
        btUpdateFastFix.setImPressed(getResources().getDrawable(R.drawable.ic_synchro));
        btUpdateFastFix.refreshUI();
    }

    /**
     * Receives the LinkData measures for the scale dashboard; both the success and error paths
     * build the OnScale UI and hide the spinner.
     */
    protected final GetUserMeasuresAsyncTask.IGetUserMeasuresListener getUserMeasuresListener = new GetUserMeasuresAsyncTask.IGetUserMeasuresListener() {
        @Override
        public void onRequestSuccess(List<GetUserMeasuresAsyncTask.Measure> result) {
            PreferenceManager preferenceManager = PreferenceManager.getInstance();
            lastWeightFromLD = new Weight();
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Each measure has one unit id and a map of dated values; every value that passes the
            // date filter overwrites the matching Weight field, so for each unit the last entry
            // iterated wins.
            for (GetUserMeasuresAsyncTask.Measure measure : result) {
                //on parcourt les mesures, la derniere traitee donne le poids
                for (Map.Entry<Date, GetUserMeasuresAsyncTask.Value> entry : measure.getValue().entrySet()) {
                    Date datecourant = entry.getKey();
                    boolean same = DateUtils.isSameDay(date, datecourant);
                    boolean after = datecourant.after(date);
                    // At 10:00, an entry at 18:00 today is kept and one at 08:00 tomorrow is
                    // skipped.
                    if (!after || same) {// on ignore les mesures futures hors du jour courant
                        String unitid = measure.getUnitid();
                        // Values must parse as integers; a string such as 72.5 makes
                        // Integer.parseInt throw a NumberFormatException inside this callback.
                        if (unitid.equals("181")) {
                            // Only the 181 entry sets a date; the user gets the raw integer while
                            // the Weight gets it divided by 1000, e.g. 72500 becomes 72.5.
                            mUser.setWeight(Integer.parseInt(entry.getValue().getValue()));
                            lastWeightFromLD.setDate(datecourant);
                            lastWeightFromLD.setmWeight((float) Integer.parseInt(entry.getValue().getValue()) / 1000);
                        } else if (unitid.equals("182")) {
                            lastWeightFromLD.setmBodyFatRatio(Integer.parseInt(entry.getValue().getValue()));
                        } else if (unitid.equals("184")) {
                            lastWeightFromLD.setmMuscleMassRatio(Integer.parseInt(entry.getValue().getValue()));
                        } else if (unitid.equals("185")) {
                            lastWeightFromLD.setmBoneDensity(Integer.parseInt(entry.getValue().getValue()));
                        } else if (unitid.equals("186")) {
                            lastWeightFromLD.setmBodyWaterRatio(Integer.parseInt(entry.getValue().getValue()));
                        }
                    }
                }
            }
            // Saved only when a "181" entry gave it a date; otherwise the UI below reads the stored
            // one, or null.
            if (lastWeightFromLD.getDate() != null) preferenceManager.saveLastWeight(lastWeightFromLD);
            progressBar.setVisibility(View.GONE);
            // The OnScale UI is built only after the measures request returns, on success or
            // error, so it reads the weight saved just above, or the one stored before.
            initializeOnScaleUi();
            // Only the success path refreshes the fast-fix icon; the error path leaves it as it
            // was.
            initializeFastFixUi();
        }

        @Override
        public void onRequestError(int errorCode, String errorMessage) {
            Log.e(TAG, errorMessage);
            // The OnScale UI is still built, from the weight already stored in preferences, so the
            // dashboard is drawn even when the request fails.
            initializeOnScaleUi();
            progressBar.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, before the superclass teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
