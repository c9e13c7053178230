/*
 * Runs the main dashboard screen, showing or hiding the ONmove and ONscale sections according to
 * which device types have a stored last device. onResume loads preferences and the current user,
 * builds the shared layout in initializeUi (which sets bothProductPaired and screenName), then the
 * ONmove block, then asks LinkData for the user's measures; the scale block, the fast-fix button
 * and the rating dialog are only built once that request answers. Button taps go through
 * uiClickListener, which routes transfers and product detection through the external activity API
 * held in stravaAPI and through location checks before opening other activities. A local broadcast
 * receiver refreshes the weight chart after a sync and shows a profile-mismatch dialog.
 */
package com.pririlio.onconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.apiexternal.ExternalAPI;
import com.pririlio.onconnect.apiexternal.ExternalAPIStrava;
import com.pririlio.onconnect.apiexternal.builder.APIStravaBuilder;
import com.pririlio.onconnect.apiexternal.data.type.APIDataTypeSender;
import com.pririlio.onconnect.apiexternal.exceptions.APIBuilderException;
import com.pririlio.onconnect.apiexternal.exceptions.ConnectionException;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.OnScale700Manager;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.dialog.PririlioGrowls;
import com.pririlio.onconnect.dialog.PririlioInfoDialog;
import com.pririlio.onconnect.dialog.PririlioRateDialog;
import com.pririlio.onconnect.externalapi.impl.ActivityAdapterPririlio;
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

public class HomeActivity extends PairingActivity {
	/**
	 * Returned by getId, so this value is the identifier the base activity sees for this screen.
	 */
	public static final String KEY_ID = "HomeActivity";
	public static final String KEY_DISCONNECT = "disconnect";

	private final static String TAG = "HomeActivity";

	//Don't display rate dialog again within one week of a cancel
	private final static long ONE_WEEK_LIMIT = 7;
	/**
	 * The rating dialog is offered only while the stored cancel count is below this value, that is
	 * after zero or one cancels.
	 */
	private final static int LAST_RATE_CANCEL_NB_LIMIT = 2;
	//User should synchonize at least 5 times before rating the app
	private final static int SUCCESSFUL_SYNCHRO_NUMBER_LIMIT = 5;

	/**
	 * Request codes that onActivityResult compares against: on RESULT_OK each of the two login
	 * codes passes the returned auth code to stravaAPI and then continues the flow that was
	 * interrupted.
	 */
	private static final int RQ_STRAVA_TOKEN = 42321;
	private static final int RQ_STRAVA_LOGIN = 17654;
	private static final int REQUEST_CHECK_SETTINGS = 792;

	/**
	 * Analytics screen name set by initializeUi and initializeOnMoveUi according to the paired
	 * devices, and reported to application.onOutScreen in onPause.
	 */
	String screenName = null;

	AnalyticsApplication application;

	private RelativeLayout mRlChildScrollView;
	private LinearLayout rlOnMove200;
	private LinearLayout rlOnScale700;

	private RelativeLayout rlOnMove200ChoiceDevice;
	private RelativeLayout rlOnScale700ChoiceDevice;

	private ImageView ivOnMove200ChoiceDevice;
	private ImageView ivOnScale700ChoiceDevice;

	/**
	 * Written by initializeUi and read later by initializeOnScaleUi to decide whether the end
	 * links are shown, so initializeUi must run first.
	 */
	private boolean bothProductPaired = false;

	private OpenImageButton btDetecterProduit;
	private OpenImageButton btTransfererSeance;
	private OpenImageButton btUpdateFastFix;
	private OpenImageButton btPreferences;
	private Button btNewWeight;
	private OpenButton btMoreDetails;
	private View llEnd;
	private View lnkApropos;
	private View lnkMentionsLegales;
	private View lnkSupport;

	private ProgressBar progressBar;

	private ToolTipRelativeLayout mToolTipFrameLayout;
	private ToolTipCustomView mToolTipMenu;
	private ToolTipCustomView mToolTipAddNewProduct;
	private ToolTipCustomView mToolTipTransfertSeance;
	private ToolTipCustomView mToolTipMePeser;
	private ToolTipCustomView mToolTipfastFix;

	PreferenceManager pref;
	private ImageView imTopHome;
	private DonutChart donutChart;
	private GUser mUser;
	private GDeviceInfo mDeviceInfo;
	PririlioRateDialog rateDialog;
	/**
	 * Rebuilt from scratch on each successful measures request, so no value survives from a
	 * previous request.
	 */
	private Weight lastWeightFromLD;
	/**
	 * First taken from the application, then replaced in onCreate by a freshly built instance; if
	 * the builder throws, the application's instance stays in use.
	 */
	private ExternalAPI stravaAPI;
	/**
	 * Alert shown when a connection or token check fails; onActivityResult dismisses it once a
	 * login result arrives.
	 */
	private PririlioAlertDialog stravaAlert;

	/**
	 * Registered for two actions in onCreate and unregistered in onDestroy; it reacts only while
	 * BaseActivity.active is set, so broadcasts that arrive at other times are dropped.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BaseActivity.active) {
				String action = intent.getAction();

				// After a scale sync: show the new-weight growl, redraw the chart from the stored
				// last weight, then let the alert service show its popup, with analytics events
				// for when it is shown, when its store link is followed and when it closes.
				if ("update-home-weight".equals(action)) {
					PririlioGrowls gGrowls = new PririlioGrowls(HomeActivity.this);
					gGrowls.showGrowlNewWeight(true);
					PreferenceManager pref = PreferenceManager.getInstance();
					HomeActivity.this.initializeDonutChart(pref.getLastWeight());
					DKTCAlertService.getInstance().displayPopupAfterSync(HomeActivity.this, () -> application.onInScreen("Decathlon Connect popup"), view -> {
						application.onInScreen("Decathlon Connect store link");
						startActivity(DKTCAlertService.getInstance().getIntent());
					}, view -> application.onOutScreen("Decathlon Connect popup"));
				} else if("ERROR_BAD_PROFIL".equals(action)){
				    // The dialog needs the detail extra; a broadcast without extras or without
				    // that string is ignored.
				    if(intent.getExtras() != null && intent.getStringExtra("detail") != null) {
						String match = intent.getStringExtra("detail");
						showBadProfilDialog(mUser, match);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base activity takes the layout id, so the views looked up below exist once this call
		// returns.
		super.onCreate(savedInstanceState, R.layout.activity_home);

		application = (AnalyticsApplication) getApplication();
		application.getDefaultTracker();

		// Both actions share one filter so a single receiver handles them.
		IntentFilter filter = new IntentFilter("update-home-weight");
		filter.addAction("ERROR_BAD_PROFIL");
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

		imTopHome = (ImageView) findViewById(R.id.imTopHome);
		rlOnMove200 = (LinearLayout) findViewById(R.id.rlOnMove200);
		rlOnScale700 = (LinearLayout) findViewById(R.id.rlOnScale700);

		mRlChildScrollView = (RelativeLayout) findViewById(R.id.relativeLayoutChildScrollView);

		rlOnMove200ChoiceDevice  = (RelativeLayout) findViewById(R.id.rlTitleOnMove200);
		rlOnScale700ChoiceDevice = (RelativeLayout) findViewById(R.id.rlTitleOnScale700);
		ivOnMove200ChoiceDevice = (ImageView) findViewById(R.id.ivOnMove200ChoiceDevice);
		ivOnScale700ChoiceDevice = (ImageView) findViewById(R.id.ivOnScale700ChoiceDevice);

		donutChart = (DonutChart) findViewById(R.id.donutChart);
		progressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);

		btDetecterProduit = (OpenImageButton) findViewById(R.id.btDetecterProduit);
		btUpdateFastFix = (OpenImageButton) findViewById(R.id.btUpdateFastFix);
		// Hidden when created; initializeFastFixUi later only changes its icons, not its
		// visibility.
		btUpdateFastFix.setVisibility(View.GONE);
		btTransfererSeance = (OpenImageButton) findViewById(R.id.btTransfertSeance);
		btTransfererSeance.setSubtitle(getString(R.string.HomeTransfertButtonLine2, "ONmove"));
		btTransfererSeance.refreshUI();
		btPreferences = (OpenImageButton) findViewById(R.id.btPreferences);
		btPreferences.setSubtitle(getString(R.string.HomePreferencesButtonLine2, "ONmove"));
		btPreferences.refreshUI();
		btNewWeight = (Button) findViewById(R.id.btNewWeight);
		btMoreDetails = (OpenButton) findViewById(R.id.btMoreDetails);

		btDetecterProduit.setOnClickListener(uiClickListener);
		btTransfererSeance.setOnClickListener(uiClickListener);
		btUpdateFastFix.setOnClickListener(uiClickListener);
		btPreferences.setOnClickListener(uiClickListener);
		btNewWeight.setOnClickListener(uiClickListener);
		btMoreDetails.setOnClickListener(uiClickListener);

		llEnd = findViewById(R.id.llEnd);

		lnkApropos = findViewById(R.id.btApropos);
		lnkMentionsLegales = findViewById(R.id.btMentionsLegales);
		lnkSupport = findViewById(R.id.btSupport);

		lnkApropos.setOnClickListener(lnkClickListener);
		lnkMentionsLegales.setOnClickListener(lnkClickListener);
		lnkSupport.setOnClickListener(lnkClickListener);

		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewCloseMenu);

		// A touch on the scroll area while the navigation drawer is open closes the drawer and
		// consumes the event, so the content underneath does not react to that touch.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (mNavigationDrawerLeftFragment.isDrawerOpen()) {
					mNavigationDrawerLeftFragment.closeDrawer();
					return true;
				}
				return false;
			}
		});

		stravaAPI = ((ONConnectApplication) getApplication()).getStravaAPI();

		// The builder is given the client credentials from resources and GPX as the data type; the
		// built API is stored back into the application so other screens share it, then connect is
		// started.
		try {
			stravaAPI = new APIStravaBuilder(this)
					.setDataAdapter(new ActivityAdapterPririlio())
					.setClientID(Integer.parseInt(getString(R.string.client_id)))
					.setClientSecret(getString(R.string.client_secret))
					.setDataType(APIDataTypeSender.APIDataType.GPX)
					.setDebug(true).build();
			((ONConnectApplication) getApplication()).setStravaAPI(stravaAPI);
			stravaAPI.connect();
		} catch (APIBuilderException e) {
			// A failed build is only logged, and stravaAPI keeps the instance read from the
			// application just above.
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		application.onInScreen();

		// Preferences are reloaded on each resume so that device pairings or tooltip flags changed
		// on other screens are taken into account.
		pref = PreferenceManager.getInstance();
        pref.load(this);

	    mUser = ((ONConnectApplication) getApplication()).getCurrentUser();

		initializeUi();
		// initializeUi calls finish when there is no current user; nothing after this point runs
		// in that case, because it relies on mUser.
		if (isFinishing()) {
			return;
		}

		initializeOnMoveUi();

		// Hidden again by getUserMeasuresListener, on both success and error.
		progressBar.setVisibility(View.VISIBLE);

		try {
			// Asks for the user's measures; the answer arrives through getUserMeasuresListener,
			// which builds the scale section and the fast-fix button.
			LinkData.getUserMeasures(mUser, 1, getUserMeasuresListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Relies on mUser being non-null, which the isFinishing return above ensures.
		initializeZendesk();

		DKTCAlertService.getInstance().displayDKTCPopup(this, () -> application.onInScreen("Decathlon Connect popup"), view -> {
			application.onInScreen("Decathlon Connect store link");
			startActivity(DKTCAlertService.getInstance().getIntent());
		}, view -> application.onOutScreen("Decathlon Connect popup"));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Reports whichever name initializeUi or initializeOnMoveUi set during the last resume.
		application.onOutScreen(screenName);

		// Closing open tooltips here keeps them from staying on screen while the activity is not
		// visible.
		dismissTooltip();
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		super.onDestroy();
	}

	@Override
	protected String getId() {
		return KEY_ID;
	}

	@Override
	public void onBackPressed() {
		// Back does not leave directly; a confirmation dialog comes first, and only its yes button
		// performs the normal back action.
		final PririlioAlertDialog quitDialog = new PririlioAlertDialog(this);

		View.OnClickListener noListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quitDialog.dismiss();
			}
		};
		View.OnClickListener yesListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quitDialog.dismiss();
				// Any scale pairing or sync still running is cancelled before leaving, and the
				// notification is removed.
				if (PairingOnScaleService.PAIRING_IN_PROGRESS) {
					PairingOnScaleService.cancelOperation();
				}
				if (SynchronizeOnScaleService.SYNCHRONIZE_IN_PROGRESS) {
					SynchronizeOnScaleService.cancelOperation();
				}
				deleteNotification();

				HomeActivity.super.onBackPressed();
			}

		};
		quitDialog.showQuitMyPririlioActivity(yesListener, noListener);
	}

	/*
	 * #####################################################################
	 * Listen	                                                             
	 * #####################################################################
	 */
	private final View.OnClickListener uiClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tap first closes tooltips and the drawer, so neither stays visible over the
			// screen that opens next.
			dismissTooltip();

			if (mNavigationDrawerLeftFragment.isDrawerOpen()){
				mNavigationDrawerLeftFragment.closeDrawer();
			}

			// The token check decides how the transfer goes on: verifyTokenListener either
			// launches it or first shows the login alert.
			if (v == btTransfererSeance) {
				stravaAPI.verifyToken(verifyTokenListener);
			} else if (v == btUpdateFastFix) {
				// Passes screen type 1 to launchTransfer, where a call with no arguments would use
				// 8.
				launchTransfer(1);
			} else if (v == btDetecterProduit) {
				// With an API available, product detection waits for connect; stravaListener then
				// either opens the product screen or shows the alert.
				if (stravaAPI != null) {
					stravaAPI.setOnConnectionListener(stravaListener);
					stravaAPI.connect();
				} else {
					launchDetectProduct();
				}
			} else if (v == btPreferences) {
				Intent intent = new Intent(HomeActivity.this, PreferenceActivity.class);
				intent.putExtra("PREVIOUS_SCREEN_PARAM", 1);
				startActivity(intent);
			} else if (v == btNewWeight) {
				// A scale sync already running blocks a new weighing and only shows a toast.
				if (SynchronizeOnScaleService.synchronizeInProgress()) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.SynchroOnScale700InProgress), Toast.LENGTH_SHORT).show();
				} else {
					PreferenceManager pref = PreferenceManager.getInstance();
					pref.load(HomeActivity.this);
					Weight lastWeight = pref.getLastWeight();
					boolean isLastWeightToday = false;
					if(lastWeight != null){
						// isSameDay compares calendar days, so a weight taken at 00:05 today
						// counts as today but one from 23:55 yesterday does not.
						isLastWeightToday = DateUtils.isSameDay(new Date(), lastWeight.getDate());
					}
					// A second weighing on the same day must be confirmed first; both branches
					// then do the same steps.
					if (isLastWeightToday) {
						final PririlioAlertDialog alert = new PririlioAlertDialog(HomeActivity.this);

						View.OnClickListener yesListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Pairing is cancelled and its service stopped before the weighing
								// help screen opens; a RESULT_OK for MODE_NOT_FIRST_WEIGHT then
								// starts launchPairingOnScale in onActivityResult.
								PairingOnScaleService.cancelOperation();
								stopService(new Intent(HomeActivity.this, PairingOnScaleService.class));

								Intent intent = new Intent(HomeActivity.this, HelpAppairageStep5Activity.class);
								startActivityForResult(intent, SynchronizeActivity.MODE_NOT_FIRST_WEIGHT);
								alert.dismiss();
							}
						};
						View.OnClickListener noListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.dismiss();
							}
						};
						alert.showWeightAgain(yesListener, noListener);
					} else {
						PairingOnScaleService.cancelOperation();
						stopService(new Intent(HomeActivity.this, PairingOnScaleService.class));

						Intent intent = new Intent(HomeActivity.this, HelpAppairageStep5Activity.class);
						startActivityForResult(intent, SynchronizeActivity.MODE_NOT_FIRST_WEIGHT);
					}
				}
			} else if (v == btMoreDetails) {
				Intent intent = new Intent(HomeActivity.this, WvBackActivity.class);
				intent.putExtra("wv_extra", WvBackActivity.WV_MY_BODY);
				startActivity(intent);
			}
		}
	};

	/**
	 * Used when product detection connects: both outcomes end on the product screen, directly on
	 * success or through the alert's dismiss action on error.
	 */
	private ExternalAPI.OnConnectionListener stravaListener = new ExternalAPI.OnConnectionListener() {
		@Override
		public void onSuccess() {
			launchDetectProduct();
		}

		@Override
		public void onError(ConnectionException e) {
			stravaAlert = new PririlioAlertDialog(HomeActivity.this);
			stravaAlert.showStravaCompatible(stravaClickListener, dismissConnectStrava);
		}
	};

	/**
	 * Only the token-mismatch message leads to the alert; every other error still starts the
	 * transfer, the same as a success.
	 */
	private ExternalAPI.OnConnectionListener verifyTokenListener = new ExternalAPI.OnConnectionListener() {

		@Override
		public void onSuccess() {
			launchTransfer();
		}

		@Override
		public void onError(ConnectionException e) {
			// The message is compared as an exact string, so any change to its wording makes this
			// branch fall through to launchTransfer.
			if(e.getMessage().equals("The token stored is different from the distant token.")){
				stravaAlert = new PririlioAlertDialog(HomeActivity.this);
				stravaAlert.showStravaCompatible(stravaClickListener, dismissVerifyTokenListener);
			} else {
				launchTransfer();
			}
		}
	};

	/**
	 * Dismissing the alert still continues with the transfer.
	 */
	private final View.OnClickListener dismissVerifyTokenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchTransfer();
		}
	};

	private final View.OnClickListener dismissConnectStrava = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchDetectProduct();
		}
	};

	/**
	 * Both alerts send the user to PreferenceActivity, with the same screen parameter as the
	 * preferences button.
	 */
	private final View.OnClickListener stravaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent stravaOAuth = new Intent(HomeActivity.this, PreferenceActivity.class);
			stravaOAuth.putExtra("PREVIOUS_SCREEN_PARAM", 1);

			startActivity(stravaOAuth);
		}
	};

	/**
	 * Same tooltip and drawer handling as uiClickListener, for the info links.
	 */
	private final View.OnClickListener lnkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissTooltip();

			if (mNavigationDrawerLeftFragment.isDrawerOpen()){
				mNavigationDrawerLeftFragment.closeDrawer();
			}

			if (v == lnkApropos) {
				PririlioInfoDialog gInfoDialog = new PririlioInfoDialog(HomeActivity.this);
				gInfoDialog.showAbout();
			} else if (v == lnkMentionsLegales) {
				PririlioInfoDialog gInfoDialog = new PririlioInfoDialog(HomeActivity.this);
				gInfoDialog.showCGU();
			} else if (v == lnkSupport) {
				// Support uses the identity and devices set up in initializeZendesk during
				// onResume.
				ZendeskUtils.getInstance().launchZendesk();
			}
		}
	};

    /**
     * Merges the returned measures into one Weight, saves it, and then builds the scale section
     * and the fast-fix button; on error both are built from what is already stored.
     */
    protected final GetUserMeasuresAsyncTask.IGetUserMeasuresListener getUserMeasuresListener = new GetUserMeasuresAsyncTask.IGetUserMeasuresListener() {
        @Override
        public void onRequestSuccess(List<GetUserMeasuresAsyncTask.Measure> measures) {

            PreferenceManager preferences = PreferenceManager.getInstance();

            // Fields that no entry sets keep the defaults of a new Weight.
            lastWeightFromLD = new Weight();
            Date now = new Date();

            for (GetUserMeasuresAsyncTask.Measure measure : measures) {
                for (Map.Entry<Date, GetUserMeasuresAsyncTask.Value> entrySet : measure.getValue().entrySet()) {

                    Date date = entrySet.getKey();
	                // Entries dated after now are skipped unless they fall on today: an entry
	                // later today is kept, one dated tomorrow is dropped.
	                boolean isTheSameDay = DateUtils.isSameDay(now, date);
                    if (date.after(now) && !isTheSameDay) {
                        continue;
                    }

                    String unitId = measure.getUnitid();

                    // Each accepted entry overwrites the field its unit id maps to, so when
                    // several entries share a unit id the last one visited wins; unit ids not
                    // listed here are ignored.
                    if (unitId.equals("181")) {
                        // The user gets the raw integer, while lastWeightFromLD gets the value
                        // divided by 1000.
                        mUser.setWeight(Integer.parseInt(entrySet.getValue().getValue()));

                        lastWeightFromLD.setDate(date);
                        // For example the raw value "72350" becomes 72350 / 1000f = 72.35 as the
                        // stored weight. Only this unit id sets the date that decides whether the
                        // Weight is saved below.
                        lastWeightFromLD.setmWeight(Integer.parseInt(entrySet.getValue().getValue()) / (float) 1000);
                    } else if (unitId.equals("182")) {
                        lastWeightFromLD.setmBodyFatRatio(Integer.parseInt(entrySet.getValue().getValue()));
                    } else if (unitId.equals("184")) {
                        lastWeightFromLD.setmMuscleMassRatio(Integer.parseInt(entrySet.getValue().getValue()));
                    } else if (unitId.equals("185")) {
                        lastWeightFromLD.setmBoneDensity(Integer.parseInt(entrySet.getValue().getValue()));
                    } else if (unitId.equals("186")) {
                        lastWeightFromLD.setmBodyWaterRatio(Integer.parseInt(entrySet.getValue().getValue()));
                    }
                }
            }

            // Saved only when a weight measure gave it a date; otherwise the UI below reads the
            // stored one, or null.
            if (lastWeightFromLD.getDate() != null) preferences.saveLastWeight(lastWeightFromLD);

            // This success path hides the progress bar before building the UI; the error path does
            // it after.
            progressBar.setVisibility(View.GONE);

            // Both calls read from preferences, so the weight saved just above is what the chart
            // shows.
            initializeOnScaleUi();
            initializeFastFixUi();
        }

        @Override
        public void onRequestError(int errorCode, String errorMessage) {
            // With no fresh data, the scale section falls back to the last weight already stored.
            initializeOnScaleUi();
            initializeFastFixUi();
            progressBar.setVisibility(View.GONE);
        }
    };


	/**
	 * Starts an ONmove transfer once location permission is granted and the location service is
	 * on; the optional argument is the screen type handed to launchAppairage.
	 */
	private void launchTransfer(int... screen) {
		final LocationUtils locationUtils = new LocationUtils(this);
		// Permission granted: check that the location service is on; permission denied: explain
		// what is missing through the GPS alert, with different cases depending on whether the
		// service is also off.
		locationUtils.isLocationPermitted(this, new IPermissionsSetListener() {
			@Override
			public void onPermissionGranted() {

				OnFailureListener failureListener = new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						// Only resolvable failures open the alert; other failures end the flow
						// with no message.
						if (e instanceof ResolvableApiException) {
							View.OnClickListener okListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The settings screen returns to onActivityResult with
									// REQUEST_ENABLE_GPS_OM, which retries the transfer on
									// RESULT_OK.
									startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LocationUtils.REQUEST_ENABLE_GPS_OM);
								}
							};
							locationUtils.buildAlertMessageNoGps(HomeActivity.this, okListener, LocationUtils.CASE_ENABLE_ONLY);
						}
					}
				};


				OnSuccessListener<LocationSettingsResponse> successListener = new OnSuccessListener<LocationSettingsResponse>() {
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
						// launchTransfer() yields 8, launchTransfer(1) yields 1; any values after
						// the first are ignored.
						int screenType = screen != null && screen.length > 0 ? screen[0] : 8;
						launchAppairage("ONmove",
										OnMove200.ONMOVE200_BROADCAST,
								        OnMove200.ONMOVE200_TYPE,
						                "BLE",
						                "BLE_V3",
										screenType, false);
					}
				};
				locationUtils.isLocationServiceEnabled(HomeActivity.this, failureListener, successListener);
			}

			@Override
			public void onPermissionsDenied() {
				View.OnClickListener okListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LocationUtils.REQUEST_ENABLE_GPS_OM);
					}
				};

				OnFailureListener failureListener = new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						if (e instanceof ResolvableApiException) {
							locationUtils.buildAlertMessageNoGps(HomeActivity.this, okListener, LocationUtils.CASE_AUTHORIZE_AND_ENABLE);
						}
					}
				};


				OnSuccessListener<LocationSettingsResponse> successListener = new OnSuccessListener<LocationSettingsResponse>() {
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
						// The service is on but permission is missing, so only authorization is
						// asked for.
						locationUtils.buildAlertMessageNoGps(HomeActivity.this, okListener, LocationUtils.CASE_AUTHORIZE_ONLY);
					}
				};
				locationUtils.isLocationServiceEnabled(HomeActivity.this, failureListener, successListener);
			}

			@Override
			public void onBothCases() {
			}
		});

	}

    /**
     * Opens product selection with the same screen parameter used for the preferences screen.
     */
    private void launchDetectProduct() {
	    Intent intent = new Intent(HomeActivity.this, SelectProductActivity.class);
        intent.putExtra("PREVIOUS_SCREEN_PARAM", 1);
        startActivity(intent);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Both location request codes retry launchTransfer with no argument, so screen type 8 is
		 // used even if the first attempt used 1.
		 if (requestCode == LocationUtils.REQUEST_ENABLE_GPS_OM) {
			if (resultCode == RESULT_OK) {
				launchTransfer();
			}
		 } else if (requestCode == LocationUtils.REQUEST_ENABLE_GPS_S700) {
			if (resultCode == RESULT_OK) {
				launchTransfer();
			}
		} else {
			// Every remaining request code acts only on RESULT_OK; cancelled results are ignored.
			if (resultCode == RESULT_OK) {
				Log.d("Token", "requestCode : " + requestCode);
				if (requestCode == RQ_STRAVA_LOGIN && data != null) {
					String authCode = data.getStringExtra("StravaLoginActivity.RESULT_CODE");
					ExternalAPIStrava strava = (ExternalAPIStrava) stravaAPI;
					strava.setAuthCode(authCode);
					stravaAPI.connect();

					// The alert is closed here because its own buttons do not dismiss it before
					// the login flow returns.
					if (stravaAlert.isShowing()) {
						stravaAlert.dismiss();
					}

					launchDetectProduct();
				} else if (requestCode == RQ_STRAVA_TOKEN && data != null) {
					String authCode = data.getStringExtra("StravaLoginActivity.RESULT_CODE");
					ExternalAPIStrava strava = (ExternalAPIStrava) stravaAPI;
					strava.setAuthCode(authCode);
					stravaAPI.connect();

					if (stravaAlert.isShowing()) {
						stravaAlert.dismiss();
					}

					launchTransfer();
				} else if (requestCode == SynchronizeActivity.MODE_NOT_FIRST_WEIGHT) {
					launchPairingOnScale();
				}
			}
		}
	}

	/**
	 * Builds the parts of the dashboard that depend on the set of paired devices and sets
	 * bothProductPaired and screenName for later steps in onResume.
	 */
	private void initializeUi() {
		GUser user = ((ONConnectApplication) getApplication()).getCurrentUser();

		// With no user (signed out) the activity finishes, but the code below still runs in this
		// pass, so it must tolerate the same state; onResume stops after it.
		if (user == null) {
			Intent intent = new Intent(HomeActivity.this, AuthentActivity.class);
			startActivity(intent);
			finish();
		}

        // Tooltips are attached to this overlay layout; each is shown once because its preference
        // flag is cleared right after.
        mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipframelayout);

        if(pref.isShowFirstHome()) {
            mToolTipMenu = mToolTipFrameLayout.showToolTipCustomForView(new ToolTip()
                            .withText(R.string.TooltipHomeMenu)
                            .withColor(getResources().getColor(R.color.grey2))
	                        .withAnimationType(ToolTip.ANIMATION_POP)
                            .withShadow(false)
                            .withPosition(ToolTip.POSITION_BELOW)
	                        .withInParent(true), findViewById(R.id.imTopHome)
            );
            // The click handler clears the field so dismissTooltip does not click an already
            // closed tooltip again.
            mToolTipMenu.setOnToolTipCustomViewClickedListener(new ToolTipCustomView.OnToolTipCustomViewClickedListener() {
                @Override
                public void onToolTipCustomViewClicked(ToolTipCustomView customToolTip) {
                    mToolTipMenu = null;
                }
            });

            mToolTipAddNewProduct = mToolTipFrameLayout.showToolTipCustomForView(new ToolTip()
                            .withText(R.string.TooltipNewProduct)
                            .withColor(getResources().getColor(R.color.grey2))
                            .withShadow(false)
                            .withPosition(ToolTip.POSITION_BELOW), findViewById(R.id.btDetecterProduit)
            );

            mToolTipAddNewProduct.setOnToolTipCustomViewClickedListener(new ToolTipCustomView.OnToolTipCustomViewClickedListener() {
                @Override
                public void onToolTipCustomViewClicked(ToolTipCustomView customToolTip) {
                    mToolTipAddNewProduct = null;
                }
            });

            PreferenceManager.getInstance().setShowFirstHome(false);
        }

		// No device of either type: show the top banner and the no-product screen name.
		if (pref.getLastDevice(OnMove200.ONMOVE200_TYPE) == null && pref.getLastDevice(OnScale700.ONSCALE700_TYPE) == null) {
			bothProductPaired = false;
			imTopHome.setVisibility(View.VISIBLE);
			screenName = "Dashboard no product";

			LinearLayout llTop = (LinearLayout) findViewById(R.id.llTop);
			llTop.setVisibility(View.VISIBLE);

		} else {
			imTopHome.setVisibility(View.GONE);
			LinearLayout llTop = (LinearLayout) findViewById(R.id.llTop);
			llTop.setVisibility(View.GONE);
		}

		// Both types paired: the title rows open HomeChoiceDeviceActivity for their type, and both
		// detail containers and the scale help button are hidden.
		if (pref.getLastDevice(OnMove200.ONMOVE200_TYPE) != null && pref.getLastDevice(OnScale700.ONSCALE700_TYPE) != null) {
			bothProductPaired = true;
			screenName = "Dashboard multi products";

			ivOnMove200ChoiceDevice.setVisibility(View.VISIBLE);
			ivOnScale700ChoiceDevice.setVisibility(View.VISIBLE);

			Button btHelpScale700 = (Button) rlOnScale700.findViewById(R.id.btHelpScale700);
			btHelpScale700.setVisibility(View.GONE);

			rlOnMove200ChoiceDevice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(HomeActivity.this, HomeChoiceDeviceActivity.class);
					intent.putExtra("PARAM_FIND_DEVICE_TYPE", OnMove200.ONMOVE200_TYPE);
					startActivity(intent);
				}
			});
			LinearLayout llContainer = (LinearLayout) findViewById(R.id.llOnMove200Container);
			llContainer.setVisibility(View.GONE);

			rlOnScale700ChoiceDevice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(HomeActivity.this, HomeChoiceDeviceActivity.class);
					intent.putExtra("PARAM_FIND_DEVICE_TYPE", OnScale700.ONSCALE700_TYPE);
					startActivity(intent);
				}
			});
			LinearLayout llOnScale700Container = (LinearLayout) findViewById(R.id.llOnScale700Container);
			llOnScale700Container.setVisibility(View.GONE);
		} else {
			// A single paired scale names the screen here; a single ONmove is named in
			// initializeOnMoveUi instead.
			bothProductPaired = false;

			ivOnMove200ChoiceDevice.setVisibility(View.GONE);
			ivOnScale700ChoiceDevice.setVisibility(View.GONE);

			if (pref.getLastDevice(OnScale700.ONSCALE700_TYPE) != null) {
				screenName = "Dashboard Scale 700";
			}
		}
	}

	/**
	 * Closing is done by clicking each open tooltip, which runs its listener and sets its field to
	 * null; fields that are already null are skipped.
	 */
	public void dismissTooltip() {
		if (mToolTipMenu != null) mToolTipMenu.callOnClick();
		if (mToolTipAddNewProduct != null) mToolTipAddNewProduct.callOnClick();
		if (mToolTipTransfertSeance != null) mToolTipTransfertSeance.callOnClick();
		if (mToolTipfastFix != null) mToolTipfastFix.callOnClick();
		if(mToolTipMePeser != null) mToolTipMePeser.callOnClick();
	}

	/**
	 * Shows the ONmove section only when an ONmove device is stored; the detail container and
	 * first-use tooltip appear only when no scale is paired as well.
	 */
	private void initializeOnMoveUi() {
		PreferenceManager pref = PreferenceManager.getInstance();
		if (pref.getLastDevice(OnMove200.ONMOVE200_TYPE) == null) {
			rlOnMove200.setVisibility(View.GONE);
		} else {
			rlOnMove200.setVisibility(View.VISIBLE);

			if (pref.getLastDevice(OnScale700.ONSCALE700_TYPE) == null) {
				screenName = "Dashboard ONmove";

				LinearLayout llContainer = (LinearLayout) findViewById(R.id.llOnMove200Container);
				llContainer.setVisibility(View.VISIBLE);

                // Shown once: the flag is cleared after the tooltip is created.
                if(pref.isShowFirstOnMove()) {
                    mToolTipTransfertSeance = mToolTipFrameLayout.showToolTipCustomForView(new ToolTip()
                                    .withText(R.string.TooltipHomeTransfert)
                                    .withColor(getResources().getColor(R.color.grey2))
                                    .withShadow(false)
                                    .withPosition(ToolTip.POSITION_BELOW), findViewById(R.id.btTransfertSeance)
                    );

                    mToolTipTransfertSeance.setOnToolTipCustomViewClickedListener(new ToolTipCustomView.OnToolTipCustomViewClickedListener() {
                        @Override
                        public void onToolTipCustomViewClicked(ToolTipCustomView customToolTip) {
                            mToolTipTransfertSeance = null;
                        }
                    });

                    PreferenceManager.getInstance().setShowFirstOnMove(false);
                }
			} else {
				LinearLayout llContainer = (LinearLayout) findViewById(R.id.llOnMove200Container);
				llContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the scale section from stored preferences: help button, end links, first-use tooltip,
	 * weight chart or no-weight text, then the measure upload service and the rating dialog.
	 */
	private void initializeOnScaleUi() {
		PreferenceManager pref = PreferenceManager.getInstance();

		if (pref.getLastDevice(OnScale700.ONSCALE700_TYPE) == null) {
			rlOnScale700.setVisibility(View.GONE);
		} else {

			getIntent().getIntExtra("PARAM_FIND_DEVICE_TYPE", -1);

			Button btHelpScale700 = (Button) rlOnScale700.findViewById(R.id.btHelpScale700);

			btHelpScale700.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, GlobalHelpActivity.class);
					startActivity(intent);
				}
			});

			rlOnScale700.setVisibility(View.VISIBLE);

			// The end links are shown only when both products are paired. bothProductPaired is set
			// in initializeUi, which runs earlier in onResume.
			if(bothProductPaired){
				llEnd.setVisibility(View.VISIBLE);
			} else {
				llEnd.setVisibility(View.GONE);
			}

			mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipframelayout);

            if(pref.isShowFirstScale700()) {
                // The overlay is sized to the scroll content only after layout, when its height is
                // known; the listener removes itself so the resize happens once.
                mRlChildScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                mRlChildScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                RelativeLayout.LayoutParams rmp = (RelativeLayout.LayoutParams) mToolTipFrameLayout.getLayoutParams();
                                rmp.height = mRlChildScrollView.getHeight();
                                mToolTipFrameLayout.setLayoutParams(rmp);
                            }
                        }
                );

                mRlChildScrollView.invalidate();

                mToolTipMePeser = mToolTipFrameLayout.showToolTipCustomForView(new ToolTip()
                                .withText(R.string.TooltipHomeScaleSynchronize)
                                .withColor(getResources().getColor(R.color.grey2))
                                .withShadow(false)
                                .withPosition(ToolTip.POSITION_BELOW), findViewById(R.id.btNewWeight)
                );

                mToolTipMePeser.setOnToolTipCustomViewClickedListener(new ToolTipCustomView.OnToolTipCustomViewClickedListener() {
                    @Override
                    public void onToolTipCustomViewClicked(ToolTipCustomView customToolTip) {
                        mToolTipMePeser = null;
                    }
                });

				// While this tooltip is shown, a tap on the content closes all tooltips.
				mRlChildScrollView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissTooltip();
					}
				});

                PreferenceManager.getInstance().setShowFirstScale700(false);
            }

            // The scale detail container is shown only when the scale is the single paired device,
            // which matches how initializeUi hides it when both are paired.
            if (pref.getLastDevice(OnMove200.ONMOVE200_TYPE) == null) {
	            LinearLayout llContainer = (LinearLayout) findViewById(R.id.llOnScale700Container);
                llContainer.setVisibility(View.VISIBLE);
            } else {
                LinearLayout llContainer = (LinearLayout) findViewById(R.id.llOnScale700Container);
                llContainer.setVisibility(View.GONE);
            }

            // Reads the Weight saved by getUserMeasuresListener, or an earlier stored one; null
            // shows the no-weight text instead of the chart.
            Weight weight = pref.getLastWeight();

			if (weight != null) {

				LinearLayout llDonutChart = (LinearLayout) findViewById(R.id.llDonutChart);
				llDonutChart.setVisibility(View.VISIBLE);

				TextView tvNoWeight = (TextView)findViewById(R.id.tvNoWeight);
				tvNoWeight.setVisibility(View.GONE);

				TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);

                initializeDonutChart(weight);
			} else {

				TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.GONE);

				LinearLayout llDonutChart = (LinearLayout) findViewById(R.id.llDonutChart);
				llDonutChart.setVisibility(View.GONE);

				TextView tvNoWeight = (TextView)findViewById(R.id.tvNoWeight);
				tvNoWeight.setVisibility(View.VISIBLE);

			}

			// A non-null list from the manager starts the upload service; an empty but non-null
			// list starts it as well.
			final List<Weight> weights = OnScale700Manager.getInstance().getWeights();

            if (weights != null) {
                Intent intentService = new Intent(this, PostMeasuresToLinkDataService.class);
                // From Android O on, the service is started with startForegroundService, as the
                // platform requires for starting a foreground service there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intentService);
                } else {
                    startService(intentService);
                }
            }

			showRatingDialog();
		}
	}

	private void showRatingDialog() {
		Log.d(TAG, "success nb : " + pref.getOS700SucessfulSynchroNumber() + " cancel nb : " + pref.getLastRateCancelNB());

		//Si l'utilisateur a déjà était noté, ou a cliqué trop de fois sur rate later, on ne lui propose plus de noter l'application
		if (ONConnectApplication.mode != 4
				&& ONConnectApplication.mode != 5
				&& ONConnectApplication.mode != 6
				&& ONConnectApplication.mode != 7
				&& pref.getShowRateDialog()
				&& !pref.getRateOS700Done()
				&& pref.getLastRateCancelNB() < LAST_RATE_CANCEL_NB_LIMIT
				&& (Calendar.getInstance().getTimeInMillis() - pref.getLastRateCancelDate()) / (24 * 60 * 60 * 1000) >= ONE_WEEK_LIMIT
				&& pref.getOS700SucessfulSynchroNumber() >= SUCCESSFUL_SYNCHRO_NUMBER_LIMIT) {

			// Shown only outside modes 4 to 7, while the rating flag is on, no rating is recorded,
			// fewer than two cancels were counted, at least 7 whole days passed since the last
			// cancel and at least five syncs succeeded; a cancel 6.9 days ago gives 6 by integer
			// division and hides the dialog.
			rateDialog = new PririlioRateDialog(this);

			View.OnClickListener onRateClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Recording the rating first keeps the dialog from being offered again on a
					// later resume.
					pref.saveRateOS700Done();

					Log.d(TAG, "hello !");

					Intent intent = new Intent(HomeActivity.this, WvActivity.class);
					intent.putExtra("wv_extra", WvActivity.WV_RATE_S_700);
					startActivity(intent);
				}
			};

			View.OnClickListener onCancelClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Raises the cancel count and stamps the date, which together drive the count
					// limit and the 7-day wait above.
					pref.saveRateCancelClicked();
					pref.saveRateCancelDate();
				}
			};

			rateDialog.showRateOS700(onRateClick, onCancelClick);
		}
	}

	/**
	 * Fills the weight card and the donut from one Weight; the title line with date and profile is
	 * filled only when a current user exists.
	 */
	private void initializeDonutChart(Weight lastWeight) {
		GUser user = ((ONConnectApplication) getApplication()).getCurrentUser();
		SimpleDateFormat sdf_pesee1 = new SimpleDateFormat(getString(R.string.date_pesee1));

		if (user != null) {
			String FirstName = user.getFirstName();
			String profil = user.getProfil();
			getResources().getString(R.string.LastWeightSubTitle);
			String date = sdf_pesee1.format(lastWeight.getDate());

			TextView tvTitleDate = (TextView) findViewById(R.id.tvTitleDate);
			// Date line, then first name followed by the profile in parentheses with a P prefix.
			tvTitleDate.setText(date + System.getProperty("line.separator") + FirstName + " (P" + profil + ")");
		}

		DecimalFormat df = new DecimalFormat("0.#");
		df.setRoundingMode(RoundingMode.HALF_UP);
		TextView tvWeight = (TextView) findViewById(R.id.tvWeight);
		// Adding 0.001 before HALF_UP formatting with one decimal turns 72.35 into 72.351 and
		// shows "72.4"; replacing commas keeps a dot in locales that use a comma separator.
		tvWeight.setText(df.format(lastWeight.getmWeight() + 0.001).replace(",", "."));
		TextView tvItemBone = (TextView) findViewById(R.id.tvItemBone);
		TextView tvItemMuscle = (TextView) findViewById(R.id.tvItemMuscle);
		TextView tvItemFat = (TextView) findViewById(R.id.tvItemFat);
		DecimalFormat df2 = new DecimalFormat("##.0");
		float boneDensity = lastWeight.getmBoneDensity();
		// Bone density is applied as a percentage of body weight: 72.35 / 100 * 4 = 2.894, shown
		// as "2.9 kg".
		tvItemBone.setText(df2.format((lastWeight.getmWeight() / 100) * boneDensity) + " kg");
		tvItemMuscle.setText(Math.round(lastWeight.getmMuscleMassRatio()) + " %");
		tvItemFat.setText(Math.round(lastWeight.getmBodyFatRatio()) + " %");

		int muscleMassRatio = Math.round(lastWeight.getmMuscleMassRatio());
		int bodyFatRatio = Math.round(lastWeight.getmBodyFatRatio());
		int boneDensityDonut = Math.round(boneDensity);
		// The donut takes the three values rounded to whole numbers, in the order bone, muscle,
		// fat.
		donutChart.refreshUi(boneDensityDonut, muscleMassRatio, bodyFatRatio);
		donutChart.refreshDrawableState();
	}

	/**
	 * No stored update date counts as overdue and gets the update icons.
	 */
	private void initializeFastFixUi() {
		Date date = PreferenceManager.getInstance().getDateLastUpdateFastFix();
		if (date != null) {
			checkIfFastFixErase(date);
		} else {
			//On n'a jamais fait de FastFix, donc on propose de le faire
			setFastFixErase();
		}
	}

	private void checkIfFastFixErase(Date date) {
		Date currentDate = new Date();
		long diff = currentDate.getTime() - date.getTime();
		// Whole days by integer division: 2.9 days gives 2 and keeps the up-to-date icons, 3 days
		// or more switches to the update icons.
		if (diff / (24 * 60 * 60 * 1000) >= 3) {
			setFastFixErase();
		} else {
			setFastFixGood();
		}
	}

	/**
	 * Only the button's icons change; its visibility stays as set in onCreate.
	 */
	private void setFastFixErase() {
		Resources res = getResources();
		btUpdateFastFix.setImNormal(res.getDrawable(R.drawable.ic_maj_grey));
		btUpdateFastFix.setImPressed(res.getDrawable(R.drawable.ic_maj));
		btUpdateFastFix.refreshUI();
	}

	private void setFastFixGood() {
		Resources res = getResources();
		btUpdateFastFix.setImNormal(res.getDrawable(R.drawable.ic_synchro_grey));
		btUpdateFastFix.setImPressed(res.getDrawable(R.drawable.ic_synchro));
		btUpdateFastFix.refreshUI();
	}

	/**
	 * Passes the user's identity and the stored devices of both types to the support tool; without
	 * preferences no devices are set.
	 */
	private void initializeZendesk() {
		ZendeskUtils instance = ZendeskUtils.getInstance();
		instance.setIdentity(mUser.getFirstName(), mUser.getLastName(), mUser.getEmail());
		// Also loads user-specific preferences for mUser before the devices are read from them.
		if (pref != null) {
			pref.loadUserPref(this, mUser);
			instance.setDevices(pref.getLastDevice(OnMove200.ONMOVE200_TYPE), pref.getLastDevice(OnScale700.ONSCALE700_TYPE));
		} else {
			instance.setDevices(null, null);
		}
	}

}
