/*
 * Shows a non-cancelable progress dialog for deleting activities from a product, with a progress
 * bar, a percentage and an estimate of the time left. Callers call setMax once with the item
 * count, then setProgress as items complete. The estimate assumes TIMEOUT_DELETE_SECONDS per
 * remaining item.
 */
package com.pririlio.onconnect.dialog;

import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririlio.onconnect.BaseActivity;
import com.pririlio.onconnect.R;

public class PririlioAlertProgressDialog extends BaseDialog {
	
	public static final int TIMEOUT_DELETE_SECONDS = 5;
	
	private final TextView mTvInfo;
	private final TextView mTvProgressPercent;
	private final TextView mTvEstimateTime;
	private final Button mBtnCancel;
	private final ProgressBar mProgress;
	/**
	 * Kept as a double so setProgress divides in floating point; it stays 0 until setMax is
	 * called.
	 */
	private double mMaxValue = 0;

	/**
	 * Construct the dialog
	 * @param context current context
	 */
	public PririlioAlertProgressDialog(BaseActivity context, String productName) {
		super(context, 0);
		this.mContext = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_alert_progress);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mProgress = (ProgressBar) findViewById(R.id.progress_delete);
		mTvInfo = (TextView) findViewById(R.id.tv_info);
		mTvProgressPercent = (TextView) findViewById(R.id.tvPercentProgress);
		mTvEstimateTime = (TextView) findViewById(R.id.tv_estimate_time);
		// The cancel button has no click handler until setOnClickBtnCancelListener is called.
		mBtnCancel.setText(getString(R.string.ButtonCancel));
		mTvInfo.setText(getString(R.string.LightboxActivitiesDeletingText, productName));
	}

	public void setOnClickBtnCancelListener(android.view.View.OnClickListener listener) {
		mBtnCancel.setOnClickListener(listener);
	}
	
	public void setMax(int maxValue) {
		mMaxValue = maxValue;
		mTvProgressPercent.setText("0%");
		
		// Example: setMax(4) shows an estimate of 4 * 5 = 20 seconds.
		int estimationTimeSeconds = (int) (mMaxValue * TIMEOUT_DELETE_SECONDS);
		mTvEstimateTime.setText(getString(R.string.LightboxProgressEstimationTime, estimationTimeSeconds));
		mProgress.setMax((int)mMaxValue);
	}
	
	/**
	 * Relies on setMax having already stored mMaxValue.
	 */
	public void setProgress(double progressValue) {
		mProgress.setProgress((int)progressValue);
		if (progressValue > 0) { 
			// Example with max 4 and progress 1: 1/4*100 gives 25%, and (4-1)*5 gives 15 seconds
			// left. The percentage is truncated, not rounded.
			int percent = (int) (progressValue/mMaxValue*100);
			mTvProgressPercent.setText(percent + "%");
			
			int estimationTimeSeconds = (int)((mMaxValue-progressValue) * TIMEOUT_DELETE_SECONDS);
			mTvEstimateTime.setText(getString(R.string.LightboxProgressEstimationTime, estimationTimeSeconds));
		} else {
			mTvProgressPercent.setText("0%");
		}
	}
}
