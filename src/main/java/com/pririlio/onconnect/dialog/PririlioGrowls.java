/*
 * Shows short notification dialogs with an optional title, message and icon, and can close them
 * automatically after TIMEOUT_DISMISS_SECONDS. Each show method picks the texts and icon and
 * passes them to showPopup. showPopup updates the views, shows the dialog and, when asked,
 * schedules mRunnableDismiss on one background thread shared by every instance. Scheduling again
 * cancels the pending task first, so each timed show restarts the countdown. Every dismiss,
 * whether by timer or by a direct call, notifies the registered OnGrowlDismissListener.
 */
package com.pririlio.onconnect.dialog;

import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlio.onconnect.BaseActivity;
import com.pririlio.onconnect.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PririlioGrowls extends BaseDialog {
	
	public static final int TIMEOUT_DISMISS_SECONDS = 3;
	
	private final TextView mTvInfo;
	private final TextView mTvTitle;
	private final ImageView mIcon;
	private OnGrowlDismissListener mGrowlDismissListener;
	
	// Thread, one for all growls
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Pending timed dismiss for this instance, or null when none is scheduled.
	 */
	private ScheduledFuture<?> mScheduledDismissTask;
	
	// Task to dismiss growl
	private final Runnable mRunnableDismiss = new Runnable() {

		@Override
		public void run() {
			// Runs on the scheduler thread, not the main thread, so dismiss and the dismiss
			// listener are called from there.
			dismiss();
			// Clears the reference once the timer has fired.
			stopTaskDismiss();
		}
	};
	
	/**
	 * Callback invoked after each dismiss of the growl.
	 */
	public interface OnGrowlDismissListener {
		public void OnGrowlDismiss();
	}

	/**
	 * Construct the dialog
	 * @param context current context
	 */
	public PririlioGrowls(BaseActivity context) {
		// Uses the PririlioGrowl style instead of the default theme.
		super(context, R.style.PririlioGrowl);
		this.mContext = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pririlio_growls);
		// Back press and outside touches do not close it; it closes by timer or by a call to
		// dismiss.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		mTvInfo = (TextView) findViewById(R.id.tv_info);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mIcon = (ImageView) findViewById(R.id.icon_growl);
	}
	
	public void showGrowlDetectOk(boolean timeout, String deviceName) {
		int drawable = 0;
		// deviceName must be non-null; other names leave the icon from the previous show.
		if (deviceName.equals("ONmove")) {
			drawable = R.drawable.ic_gl_connexion_ok;
		} else if (deviceName.equals("Scale 700")) {
			drawable = R.drawable.ic_gl_succes_detection;
		}
		
		showPopup(null,
				getString(R.string.GrowlDeviceDetectedText, deviceName),
				drawable,
				timeout);
	}
	
	public void showGrowlPairingOk(boolean timeout, String deviceName, String productName) {
		int drawable = 0;
		if (deviceName.equals("ONmove")) {
			drawable = R.drawable.ic_gl_connexion_ok;
		} else if (deviceName.equals("Scale 700")) {
			drawable = R.drawable.ic_gl_succes_detection;
		}
		
		showPopup(null,
				getString(R.string.GrowlDeviceConnectedText, deviceName, productName),
				drawable,
				timeout);
	}
	
	public void showGrowlDeleteSelectOk(boolean timeout) {
		showPopup(null,
				getString(R.string.GrowlDeviceActivitiesDeletedText),
				R.drawable.ic_gl_supp_ok,
				timeout);
	}
	
	public void showGrowlDeleteSelectOkMyPririlio(boolean timeout) {
		showPopup(null,
				getString(R.string.GrowlDeviceActivitiesDeletedTextMyPririlio),
				R.drawable.ic_gl_supp_ok,
				timeout);
	}
	
	public void showGrowlFastFixUpdateSuccess(boolean timeout) {
		showPopup(null,
				getString(R.string.GrowlFastFixUploadSuccess),
				R.drawable.ic_gl_succes_maj,
				timeout);
	}
	
	public void showGrowlDeleteSelectInterrupt(boolean timeout) {
		showPopup(getString(R.string.GrowlDeviceActivitiesDeletingInterruptedTitle),
				getString(R.string.GrowlDeviceActivitiesDeletingInterruptedText),
				R.drawable.ic_gl_interrup_sup,
				timeout);
	}
	
	public void showGrowlDeleteAfterTransfertOk(boolean timeout) {
		showPopup(null,
				getString(R.string.GrowlTypeTransferedActivitiesDeletedText),
				R.drawable.ic_gl_supp_ok,
				timeout);
	}
	
	public void showGrowlDeleteFail(boolean timeout) {
		showPopup(getString(R.string.GrowlDeviceActivitiesDeletingFailedTitle),
				getString(R.string.GrowlDeviceActivitiesDeletingFailedText),
				R.drawable.ic_gl_interrup_sup,
				timeout);
	}
	
	public void showGrowlDeleteAfterTransfertInterrupt(boolean timeout) {
		showPopup(getString(R.string.GrowlTransferedActivitiesDeletingInterruptedTitle),
				getString(R.string.GrowlDeviceActivitiesDeletingInterruptedText),
				R.drawable.ic_gl_interrup_sup,
				timeout);
	}
	
	/**
	 * The empty info text hides the message view, so only the title shows.
	 */
	public void showGrowlNewWeight(boolean autoDismiss) {
		showPopup(getString(R.string.ScaleSynchroSuccessTitle),
				"",
				R.drawable.ic_gl_succes_detection,
				autoDismiss);
	}
	

	/* Private methods */
	
	private void showPopup(String title, String infoText, int drawableId, boolean timeout) {
		
		// Each text view is made visible again when text is given, so an instance can be reused
		// for a growl with a title after one without.
		if (title != null && !title.isEmpty()) {
			mTvTitle.setText(title);
			mTvTitle.setVisibility(View.VISIBLE);
		} else {
			mTvTitle.setVisibility(View.GONE);
		}
		
		if (infoText != null && !infoText.isEmpty()) {
			mTvInfo.setText(infoText);
			mTvInfo.setVisibility(View.VISIBLE);
		} else {
			mTvInfo.setVisibility(View.GONE);
		}
		
		// An id of 0 keeps the icon from the previous show.
		if (drawableId > 0) {
			mIcon.setImageResource(drawableId);
		}
		
		super.show();
		
		// Scheduled after show so the delay counts from display; without timeout the growl stays
		// until dismiss is called.
		if (timeout) {
			initTaskDismiss();
		}
	}
	
	/**
	 * Example: shown with timeout at 0 s and again at 2 s, the first task is cancelled and the
	 * growl closes at 5 s.
	 */
	private void initTaskDismiss() {
		stopTaskDismiss();
		mScheduledDismissTask = scheduler.schedule(mRunnableDismiss, TIMEOUT_DISMISS_SECONDS, TimeUnit.SECONDS);
	}
	
	private void stopTaskDismiss() {
		if (mScheduledDismissTask != null) {
			// cancel(true) can also interrupt a task that is already running.
			mScheduledDismissTask.cancel(true);
			mScheduledDismissTask = null;
		}
	}

	@Override
	public void dismiss() {
		// The listener fires after every dismiss, whether from the timer or a direct call.
		super.dismiss();
		if (mGrowlDismissListener != null)
			mGrowlDismissListener.OnGrowlDismiss();
	}

	public OnGrowlDismissListener getOnGrowlDismissListener() {
		return mGrowlDismissListener;
	}

	public void setOnGrowlDismissListener(OnGrowlDismissListener mGrowlDismissListener) {
		this.mGrowlDismissListener = mGrowlDismissListener;
	}
	

}
