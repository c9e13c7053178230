package com.pririlio.onconnect.dialog;

import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pririlio.onconnect.BaseActivity;
import com.pririlio.onconnect.R;
import com.pririlio.onconnect.pref.PreferenceManager;

/**
 * Asks whether the activities just sent from the watch are deleted from it (OK, "yes") or kept
 * (cancel, "no"), with a "remember my choice" box: once ticked, the answer is stored and later
 * transfers apply it without asking.
 */
public class PririlioAlertCheckDialog extends BaseDialog {

	private final TextView mTvInfo;
	private final CheckBox mCbRememberChoice;
	private final Button mBtnOk;
	private final Button mBtnCancel;

	public PririlioAlertCheckDialog(BaseActivity context) {
		super(context, 0);

		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_alert_check);
		// Closed only through its buttons, whose listeners call dismiss(boolean).
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		// The views are looked up only after setContentView; before it, findViewById returns null.
		mTvInfo = (TextView) findViewById(R.id.tv_info);
		mCbRememberChoice = (CheckBox) findViewById(R.id.cb_remember_choice);
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
	}

	/**
	 * The OK button deletes the activities from the watch.
	 */
	public void setOnClickListenerBtnOk(View.OnClickListener listener) {
		mBtnOk.setOnClickListener(listener);
	}

	/**
	 * The cancel button keeps the activities on the watch.
	 */
	public void setOnClickListenerBtnCancel(View.OnClickListener listener) {
		mBtnCancel.setOnClickListener(listener);
	}

	/**
	 * Every activity was sent.
	 */
	public void showDeleteAfterTransfert() {
		// The text is set before show() so that the dialog never opens with the previous message.
		mTvInfo.setText(getString(R.string.LightboxDeviceActivitiesDeletingConfirmationText));
		show();
	}

	/**
	 * The transfer was stopped before its end: only the activities already sent would be deleted.
	 */
	public void showDeleteBeforeTransfert() {
		mTvInfo.setText(getString(R.string.AlertCheckDeleteBeforeTransfertText));
		show();
	}

	/**
	 * Closes the dialog, first storing the answer when "remember my choice" is ticked (the same
	 * two preferences as the "always delete after transfer" setting).
	 *
	 * @param keepActivities true when the user keeps the activities on the watch, false when they
	 *                       are deleted
	 */
	public void dismiss(boolean keepActivities) {
		// When the box is unticked, nothing is stored and the next transfer asks again.
		if (mCbRememberChoice.isChecked()) {
			PreferenceManager pref = PreferenceManager.getInstance();
			pref.setRememberMyChoice(true);
			// The stored flag means "delete", the inverse of keepActivities. Storing true here
			// deletes the activities after later transfers.
			pref.setDeleteAuto(!keepActivities);
		}
		// Calling the plain dismiss() directly skips the storing step and leaves the preferences
		// unchanged.
		dismiss();
	}
}
