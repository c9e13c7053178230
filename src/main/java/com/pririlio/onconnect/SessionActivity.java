/*
 * Shows one session of the account and lets the user share or delete it. The id from the intent
 * locates the session in ActivityManager's cached history list, and the screen fills from that
 * cached copy without a server call. A server request then only records the session's existing
 * share code. shareSession uses that code if it arrived, otherwise it asks the server for one
 * before opening the share sheet. deleteSession removes the session on the server, then from the
 * cached list, and closes the screen after the notice.
 */
package com.pririlio.onconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlio.onconnect.api.activity.model.Activity;
import com.pririlio.onconnect.api.activity.model.DataSummary;
import com.pririlio.onconnect.api.activity.model.Value;
import com.pririlio.onconnect.api.linkdata.LinkData;
import com.pririlio.onconnect.api.linkdata.activity.DeleteActivityAsyncTask;
import com.pririlio.onconnect.api.linkdata.activity.GetActivityAsyncTask;
import com.pririlio.onconnect.api.linkdata.shares.PutShareAsyncTask;
import com.pririlio.onconnect.api.utils.Log;
import com.pririlio.onconnect.application.ActivityManager;
import com.pririlio.onconnect.application.SportManager;
import com.pririlio.onconnect.dialog.PririlioAlertDialog;
import com.pririlio.onconnect.dialog.PririlioGrowls;
import com.pririlio.onconnect.utils.ui.UIUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Detail of one session of the account, opened from the history (TrainingActivity) with extra
 * "activityId": its sport, date and summary values as the history list holds them, a share
 * button (the server gives a share code, sent on through the system share sheet) and a delete
 * button.
 */
public class SessionActivity extends BaseActivity {

	private static final String TAG = "SessionActivity";

	private AnalyticsApplication gacApplication;

	/**
	 * Sent unchanged to every server call. When the extra is missing it is null, and findActivity
	 * then finds nothing.
	 */
	private String mActivityId;
	/** The session in the history list, null when the list no longer holds it. */
	private Activity mActivity;
	/** Share code of the session, once the server has given one. */
	private String mShareToken;
	private TextView mTvTitle;
	private TextView mTvDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session);

		gacApplication = (AnalyticsApplication) getApplication();
		gacApplication.getDefaultTracker();

		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvDate = (TextView) findViewById(R.id.tvDate);

		mActivityId = getIntent().getStringExtra("activityId");
		// If the list no longer holds the session, no details are filled and the layout keeps its
		// default texts. Share and delete still work with the id.
		mActivity = findActivity(mActivityId);
		if (mActivity != null) {
			showDetails(mActivity);
		}

		findViewById(R.id.actionBarRetour).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btShareSession).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSession();
			}
		});
		findViewById(R.id.btDeleteSession).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PririlioAlertDialog dialog = new PririlioAlertDialog(SessionActivity.this);
				dialog.showDeleteMyPririlioActivity(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						deleteSession();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});

		// The server's copy of the session tells whether it is already shared.
		try {
			// The answer arrives later. If share is pressed before it arrives, or it fails or
			// returns null, mShareToken stays null and shareSession asks the server for a code
			// instead.
			LinkData.getActivity(mActivityId, getCurrentUser(), new GetActivityAsyncTask.IGetActivityListener() {
				@Override
				public void onRequestSuccess(Activity activity) {
					if (activity != null) {
						mShareToken = activity.getShareToken();
					}
				}

				@Override
				public void onRequestError(int code, String detail) {
					Log.e(TAG, "getActivity failed: " + code + " " + detail);
				}
			});
		} catch (Exception e) {
			// The failure is only logged. Sharing then falls back to requesting a new code.
			Log.e(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		gacApplication.onInScreen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		gacApplication.onOutScreen(AnalyticsApplication.PAGE_NAME_ACTIVITY_DETAIL);
	}

	/**
	 * Linear scan returning the first session whose id equals the given one. A null id never
	 * matches, and a null list gives null.
	 */
	private static Activity findActivity(String activityId) {
		List<Activity> activities = ActivityManager.getInstance().getListActivity();
		if (activities != null) {
			for (Activity activity : activities) {
				if (activityId != null && activityId.equals(activity.getId())) {
					return activity;
				}
			}
		}
		return null;
	}

	private void showDetails(Activity activity) {
		SportManager.Sport sport = SportManager.getInstance().getSportById(activity.getSportid());
		String title = activity.getLibelle();
		// The sport's name replaces the label only when the label is null or empty and the sport
		// is known. Otherwise the label is shown as it is, even if empty.
		if ((title == null || title.isEmpty()) && sport != null) {
			title = getString(sport.idRessName);
		}
		mTvTitle.setText(title);
		if (sport != null) {
			((ImageView) findViewById(R.id.ivIconSport)).setImageResource(sport.idDrawableNormal);
		}

		// Same start date reading as the history list.
		String date = activity.getStartdate();
		try {
			// Converts from the server's year-month-day pattern with seconds to the day/month/year
			// display pattern. Both formats use the default time zone, so the hour is not shifted.
			// If parsing fails, the raw server text is shown.
			date = new SimpleDateFormat("dd/MM/yyyy - HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
		} catch (ParseException e) {
			Log.e(TAG, "start date not parsed: " + date);
		}
		mTvDate.setText(date);

		DataSummary summary = activity.getDatasummary();
		// Each summary value is optional. A missing one leaves its view with the layout's default
		// text.
		Value time = summary.getValueById(Value.Id.TIME);
		if (time != null) {
			((TextView) findViewById(R.id.tvTime)).setText(UIUtils.convertTime(time.getValue()));
		}
		Value distance = summary.getValueById(Value.Id.DISTANCE);
		if (distance != null) {
			((TextView) findViewById(R.id.tvDistance)).setText(UIUtils.convertKm(distance.getValue()));
		}
		Value average = summary.getValueById(Value.Id.AVG);
		if (average != null) {
			((TextView) findViewById(R.id.tvAverage)).setText(UIUtils.convertMoyenne(average.getValue()));
		}
		Value calories = summary.getValueById(Value.Id.CAL);
		// Calories are not converted: the server's text is shown followed by " kcal".
		if (calories != null) {
			((TextView) findViewById(R.id.tvCalories)).setText(calories.getValue() + " kcal");
		}
	}

	/**
	 * Shares at once when the session already has a share code, else asks the server for one.
	 */
	private void shareSession() {
		// A known code is reused, so repeated shares need no further server call.
		if (mShareToken != null) {
			sendShare();
			return;
		}
		try {
			LinkData.putShare(mActivityId, getCurrentUser(), new PutShareAsyncTask.IPutShareListener() {
				@Override
				public void onRequestSuccess(String token) {
					// A null code is stored too, so the next press asks the server again.
					mShareToken = token;
					if (token != null) {
						sendShare();
					} else {
						showShareError();
					}
				}

				@Override
				public void onRequestError(int error, String desc) {
					Log.e(TAG, "putShare failed: " + error + " " + desc);
					showShareError();
				}
			});
		} catch (Exception e) {
			Log.e(e);
			showShareError();
		}
	}

	/**
	 * The share text combines the title and date exactly as displayed with the share code. The
	 * chooser shows the system's app picker on every share.
	 */
	private void sendShare() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.SessionShareText,
				mTvTitle.getText() + " " + mTvDate.getText(), mShareToken));
		startActivity(Intent.createChooser(send, getString(R.string.SessionShareButton)));
	}

	private void showShareError() {
		new PririlioAlertDialog(this).showShareWorkoutError(null);
	}

	/**
	 * Deletes the session from the account; on success it leaves the history list too, and this
	 * screen closes once the notice has gone.
	 */
	private void deleteSession() {
		try {
			// The screen stays open during the request, and on failure it shows an error dialog.
			LinkData.deleteActivity(mActivityId, getCurrentUser(), new DeleteActivityAsyncTask.IDeleteActivityListener() {
				@Override
				public void onRequestSuccess() {
					List<Activity> activities = ActivityManager.getInstance().getListActivity();
					if (activities != null) {
						// Removes the same object findActivity returned, so the history list no
						// longer shows the session.
						activities.remove(mActivity);
					}
					PririlioGrowls growl = new PririlioGrowls(SessionActivity.this);
					growl.setOnGrowlDismissListener(new PririlioGrowls.OnGrowlDismissListener() {
						@Override
						public void OnGrowlDismiss() {
							// The growl closes itself on a scheduler thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						}
					});
					// The dismiss listener is set before the growl is shown, so its closing is
					// always caught and the screen closes after it.
					growl.showGrowlDeleteSelectOkMyPririlio(true);
				}

				@Override
				public void onRequestError(int code, String detail) {
					Log.e(TAG, "deleteActivity failed: " + code + " " + detail);
					showDeleteError();
				}
			});
		} catch (Exception e) {
			Log.e(e);
			showDeleteError();
		}
	}

	private void showDeleteError() {
		new PririlioAlertDialog(this).showDeleteWorkoutError(null);
	}
}
