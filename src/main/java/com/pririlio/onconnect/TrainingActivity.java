/*
 * Shows the current user's recorded activities as month sections built from the list held by
 * ActivityManager, and opens SessionActivity for the tapped one. Each resume first checks the
 * network: without it, an internet error dialog is shown that finishes the screen when the user
 * closes it, and a later resume that finds the network closes that dialog without finishing. With
 * the network, the current device, device info and user are read from the application and the list
 * is rebuilt. When the intent carries KEY_END_UPLOAD, the post-sync popup is shown and a firmware
 * check runs two seconds later. The refresh button replaces this screen with
 * UpdateTrainingActivity.
 */
package com.pririlio.onconnect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.OnConnectAPI;
import com.pririlio.onconnect.api.activity.model.Activity;
import com.pririlio.onconnect.api.activity.model.Firmware;
import com.pririlio.onconnect.api.activity.model.Value;
import com.pririlio.onconnect.api.device.GDeviceInfo;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.api.utils.TimeUtils;
import com.pririlio.onconnect.application.ActivityManager;
import com.pririlio.onconnect.application.ONConnectApplication;
import com.pririlio.onconnect.application.SportManager;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.service.DKTCAlertService;
import com.pririlio.onconnect.utils.NetworkUtils;
import com.pririlio.onconnect.utils.ui.OpenImageButton;
import com.pririlio.onconnect.utils.ui.UIUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This activity shows training's list of one ONConnect user
 * 
 * @see Activity
 *
 */
public class TrainingActivity extends NavigationActivity {

	public static final String TAG = "TrainingActivity";

	// Constants
	public static final String KEY_ID = "TrainingActivity";
	
	/**
	 * Receives the screen-enter and screen-exit events sent from onResume, onPause and the
	 * post-sync popup callbacks.
	 */
	AnalyticsApplication gacApplication;

	// Constants - Extra
	public static final String KEY_END_UPLOAD = "END_UPLOAD";
	public static final String EXTRA_ACTIVITYS = "EXTRA_ACTIVITYS";

	/**
	 * Error kinds for displayError: both show the empty view, and only ERROR_RECEIVE_ACTIVITY also
	 * opens a dialog.
	 */
	public static final int ERROR_RECEIVE_ACTIVITY = 0;
	public static final int EMPTY_ACTIVITY_LIST = 1;

	// UI
	private PririlioAlertDialog connectErrorDialog;
	/**
	 * Read by the dismiss listener set in onResume: true means the dialog was closed because the
	 * network came back, so the screen stays open; false means the user closed it, so the screen
	 * finishes.
	 */
	protected boolean dismissFromResume;

	// UI - view
	private LinearLayout ll_container;
	private RelativeLayout rl_emptyActivity;
	private LinearLayout ll_containerTraining;

	// Data
	private IGActivityDevice mDevice;
	private GDeviceInfo mDeviceInfo;
	private GUser mUser;
	private OnConnectAPI.Config mApiConf;
	private Map<String, Firmware> mapFirmwares;

	/**
	 * Copied from the KEY_END_UPLOAD extra on each connected resume.
	 */
	private boolean endUpload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_training);

        gacApplication = (AnalyticsApplication) getApplication();
        gacApplication.getDefaultTracker();

		ll_container = (LinearLayout) findViewById(R.id.ll_container);
		ll_containerTraining = (LinearLayout) findViewById(R.id.ll_containerTraining);
		rl_emptyActivity = (RelativeLayout) findViewById(R.id.rl_emptyActivity);

		// Refresh needs the network; without it only an error dialog is shown and the screen stays
		// as it is.
		ImageButton ib_refresh = (ImageButton) findViewById(R.id.ib_refresh);
		ib_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close drawer
				if (mNavigationDrawerLeftFragment.isDrawerOpen()) {
					mNavigationDrawerLeftFragment.closeDrawer();
				}

				// Check network connection is up
				if (!NetworkUtils.isConnected(TrainingActivity.this)) {
					// This dialog gets no dismiss listener, so closing it never finishes the
					// screen, unlike the one created in onResume.
					connectErrorDialog = new PririlioAlertDialog(TrainingActivity.this);
					connectErrorDialog.showInternetError(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							connectErrorDialog.dismiss();
						}
					});
				}
				// goto upload screen
				else {
					// The upload screen replaces this one, so it is not left in the back stack.
					Intent intent = new Intent(TrainingActivity.this, UpdateTrainingActivity.class);
					startActivity(intent);

					finish();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        gacApplication.onInScreen();

		// Check network connection is up
		if (!NetworkUtils.isConnected(this)) {
			// A resume while the dialog still shows keeps that one.
			if (connectErrorDialog != null && connectErrorDialog.isShowing()) {
				return;
			}
			// A new dialog is built on each disconnected resume, unless one is still showing (see
			// the return above).
			connectErrorDialog = new PririlioAlertDialog(this);
			connectErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!dismissFromResume) {
						finish();
					}
				}
			});

			connectErrorDialog.showInternetError(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marks the close as coming from the user, so the dismiss listener finishes
					// the screen.
					dismissFromResume = false;
					connectErrorDialog.dismiss();
				}
			});
		} else {
			mDevice = ((ONConnectApplication) this.getApplication()).getCurrentDevice();
			mDeviceInfo = ((ONConnectApplication) this.getApplication()).getCurrentDeviceInfo();
			mUser = ((ONConnectApplication) this.getApplication()).getCurrentUser();

			// dismiss le dialog si cest le cas
			if (connectErrorDialog != null && connectErrorDialog.isShowing()) {
				// Set before dismiss, so the dismiss listener keeps the screen open.
				dismissFromResume = true;
				connectErrorDialog.dismiss();
			}

			endUpload = getIntent().getBooleanExtra(KEY_END_UPLOAD, false);
			if (endUpload) {
				// simulate a delay for lauching sleep
				launchSleep();
				// Removed so that a later resume of the same intent does not show the popup or
				// schedule the firmware check again.
				getIntent().removeExtra(KEY_END_UPLOAD);

				// Callbacks in order: a no-argument one that logs the popup as shown, a click that
				// logs and opens the intent provided by DKTCAlertService, and a click that logs
				// leaving the popup.
				DKTCAlertService.getInstance().displayPopupAfterSync(this, () -> {
                    gacApplication.onInScreen("Decathlon Connect popup");
                }, (View.OnClickListener) v -> {
                    gacApplication.onInScreen("Decathlon Connect store link");
                    TrainingActivity.this.startActivity(DKTCAlertService.getInstance().getIntent());
                }, v -> {
                    gacApplication.onOutScreen("Decathlon Connect popup");
                });
			}

			// A null list means the activities were not received and triggers the error dialog; an
			// empty list is handled in init, which shows only the empty view.
			List<com.pririlio.onconnect.api.activity.model.Activity> listOfActivities = ActivityManager.getInstance().getListActivity();
			if (listOfActivities != null) {
				init(listOfActivities);
			} else {
				displayError(ERROR_RECEIVE_ACTIVITY);
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

        // Pairs with the onInScreen call in onResume.
        gacApplication.onOutScreen("Historic");
	}

	@SuppressLint("InflateParams")
	public void init(List<com.pririlio.onconnect.api.activity.model.Activity> listActivities) {
		// An empty list shows the empty view with no dialog.
		if (listActivities.size() == 0) {
			displayError(EMPTY_ACTIVITY_LIST);
		} else {

			LayoutInflater mInflater = (LayoutInflater) TrainingActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Cleared first because init runs on every connected resume; without this the sections
			// would be added again each time.
			ll_containerTraining.removeAllViews();

			View viewMonth = null;
			LinearLayout ll_containerMonth = null;
			// Sorts in place by the Activity natural order; a month section collects only
			// activities that are adjacent after this sort, so one month split by another would
			// get two sections.
			Collections.sort(listActivities);

			// Month (year * 100 + month) of the previous activity in the sorted list; 0 never
			// matches a real one, so the first activity always opens a new month section.
			int lastMonth = 0;

			for (com.pririlio.onconnect.api.activity.model.Activity activity : listActivities) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateParse;
				try {
					dateParse = dateFormat.parse(activity.getStartdate());
				} catch (ParseException e) {
					// An unparseable start date falls back to the current time, so that activity
					// is listed under the current month and shows the current date.
					dateParse = new Date();
				}
				Calendar cal = Calendar.getInstance();
				cal.setTime(dateParse);
				// Calendar.MONTH is zero-based, hence the +1; for example March 2024 gives 2024 *
				// 100 + 2 + 1 = 202403, so every year and month gives a distinct key.
				int month = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
				// Si changement de mois
				if (lastMonth != month) {
					// Inflated without a parent; it is attached below once its first activity has
					// been added.
					viewMonth = mInflater.inflate(R.layout.item_month, null);
					TextView tv_titleMonth = (TextView) viewMonth.findViewById(R.id.tv_titleMonth);
					String monthForTitle = TimeUtils.monthInLetter.format(dateParse).toUpperCase();
					tv_titleMonth.setText(monthForTitle);
					ll_containerMonth = (LinearLayout) viewMonth.findViewById(R.id.ll_containerMonth);
				}

				View activityViewInflated = mInflater.inflate(R.layout.item_activity, null);
				final String activityId = activity.getId();
				// An unknown sport id gives null, and the button is then left without normal and
				// pressed images.
				final SportManager.Sport sport = SportManager.getInstance().getSportById(activity.getSportid());

				OpenImageButton bt_training = (OpenImageButton) activityViewInflated.findViewById(R.id.bt_activity);
				if (sport != null) {
					bt_training.setImNormal(getResources().getDrawable(sport.idDrawableNormal));
					bt_training.setImPressed(getResources().getDrawable(sport.idDrawablePressed));
				} else {
					bt_training.setImNormal(null);
					bt_training.setImPressed(null);
				}

				String date = (new SimpleDateFormat("dd/MM/yyyy - HH:mm")).format(dateParse);
				bt_training.setTitle(date);

				Value distance = activity.getDatasummary().getValueById(Value.Id.DISTANCE);
				Value time = activity.getDatasummary().getValueById(Value.Id.TIME);
				Value moyenne = activity.getDatasummary().getValueById(Value.Id.AVG);

				// Subtitle cases: time, distance and average when all three are present; time and
				// distance without the average; time alone when distance is missing; otherwise no
				// subtitle, which includes a distance without a time.
				if (time != null && distance != null && moyenne != null) {
					bt_training.setSubtitle(UIUtils.convertTime(time.getValue()) + " | " + UIUtils.convertKm(distance.getValue()) + " | "
							+ UIUtils.convertMoyenne(moyenne.getValue()));
				} else if (time != null && distance != null && moyenne == null) {
					bt_training.setSubtitle(UIUtils.convertTime(time.getValue()) + " | " + UIUtils.convertKm(distance.getValue()));
				} else if (time != null && distance == null) {
					bt_training.setSubtitle(UIUtils.convertTime(time.getValue()));
				} else {
					bt_training.setSubtitle(null);
				}

				// Applies the images, title and subtitle set above.
				bt_training.refreshUI();

				bt_training.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TrainingActivity.this, SessionActivity.class);
						// The id is captured per item, so each button opens its own activity.
						intent.putExtra("activityId", activityId);
						TrainingActivity.this.startActivity(intent);

					}
				});

				// Goes into the section of the current month, which was created on this or an
				// earlier pass of the loop.
				ll_containerMonth.addView(activityViewInflated);

				// Attaches the new section only once, after its first activity is in it, and
				// remembers its month so that the following activities of that month reuse it.
				if (lastMonth != month) {
					ll_containerTraining.addView(viewMonth);
					lastMonth = month;
				}
			}

			// The list is shown and the empty view hidden only when there was at least one
			// activity.
			ll_container.setVisibility(View.VISIBLE);
			rl_emptyActivity.setVisibility(View.GONE);
		}
	}

	/**
	 * launch a sleep a 2000 ms
	 */
	private void launchSleep() {
		// The handler is created while onResume runs on the main thread, so the check runs there
		// about 2000 ms later.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				checkVersionFirmware();
			}
		}, 2000);
	}

	/**
	 * check firmware version in order to show the PririlioAlertDialog
	 * showUpdateFirmware if a firmware version is not up to date.
	 */
	private void checkVersionFirmware() {
		try {
			// Each missing value only logs; the update dialog appears only when a firmware version
			// id is set and isLastFirmware reports false.
			if (mDeviceInfo != null) {
				if (mDeviceInfo.getFirmwareVersionId() != null) {
					if (!mDeviceInfo.isLastFirmware()) {
						((ONConnectApplication) getApplication()).setCurrentDeviceInfo(mDeviceInfo);
						new PririlioAlertDialog(this).showUpdateFirmware();
						// Also sets the end-of-upload extra to false, so a later resume of this
						// intent does not show the popup or check again.
						getIntent().putExtra(KEY_END_UPLOAD, false);
					}
				} else {
					Log.e(TAG, "LOG : mDeviceInfo doesn't have firmware version set.");
				}
			} else {
				Log.e(TAG, "LOG : mDeviceInfo is null! couldn't check device firmware version.");
			}
		} catch (Exception e) {
			Log.e(TAG, "LOG : wasn't enable to check firmware version");
			e.printStackTrace();
		}
	}

	/**
	 * Hides the list and shows the empty view for both error kinds.
	 */
	private void displayError(int typeError) {
		ll_container.setVisibility(View.GONE);
		rl_emptyActivity.setVisibility(View.VISIBLE);
		if (typeError == ERROR_RECEIVE_ACTIVITY) {
			final PririlioAlertDialog dialogGetActivitiesError = new PririlioAlertDialog(this);
			dialogGetActivitiesError.showGetAllActivitiesError(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogGetActivitiesError.dismiss();
				}
			});
		}
	}

	@Override
	protected String getId() {
		// Returns the key NavigationActivity uses to identify this screen.
		return KEY_ID;
	}

}
