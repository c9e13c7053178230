/*
 * Builds a two-button rate prompt whose body image is chosen by the device language. showRateOS700
 * sets the button labels, wraps the caller's listeners so each button first dismisses the dialog,
 * picks a localized drawable, and hands off to initPopup, which fills the views and shows the
 * dialog. The constructor inflates the layout that the final view fields point to, so it must
 * finish before any show call.
 */
package com.pririlio.onconnect.dialog;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlio.onconnect.R;

import java.util.Locale;

public class PririlioRateDialog extends BaseDialog {

	private final TextView mTvInfo;
	private final TextView mTvTitle;
	private final Button mBtnOk;
	private final Button mBtnCancel;
	private final ImageView mIcon;

	public PririlioRateDialog(Activity context) {

		super(context, 0);
		this.mContext = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_alert_rate);
		// Neither back press nor an outside touch closes it, so the two buttons are the only way
		// out of the prompt.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		mTvInfo = (TextView) findViewById(R.id.tv_info);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mIcon = (ImageView) findViewById(R.id.icon_dialog);
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
	}

	View.OnClickListener oneButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Both listeners are called without a null check, so callers must pass a non-null listener for
	 * each button.
	 */
	public void showRateOS700(final View.OnClickListener listenerOk,final View.OnClickListener listenerCancel) {
		initTwoButton(getString(R.string.LightboxRateOS700okBtn), getString(R.string.ButtonCancel));
		setOnClickListenerBtnOk(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing before delegating means the dialog is already closed when the
				// caller's code runs.
				dismiss();
				listenerOk.onClick(v);
			}

		});
		setOnClickListenerBtnCancel(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				listenerCancel.onClick(v);
			}

		});

		int idBackground = R.drawable.bubble_en;
		// Matches on the language code of the default locale; for example a French locale gives
		// bubble_fr, and any language not listed falls back to the English bubble.
		switch (Locale.getDefault().getLanguage()) {
			case "de": idBackground = R.drawable.bubble_de;
				break;
			case "es": idBackground = R.drawable.bubble_es;
				break;
			case "fr": idBackground = R.drawable.bubble_fr;
				break;
			case "hu": idBackground = R.drawable.bubble_hu;
				break;
			case "it": idBackground = R.drawable.bubble_it;
				break;
			case "nl": idBackground = R.drawable.bubble_nl;
				break;
			case "pl": idBackground = R.drawable.bubble_pl;
				break;
			case "po": idBackground = R.drawable.bubble_po;
				break;
			default: idBackground = R.drawable.bubble_en;
				break;
		}

		// The empty title makes initPopup hide the title view.
		initPopup("", getString(R.string.LightboxRateOS700Text), idBackground);

	}

	private void setOnClickListenerBtnOk(View.OnClickListener listener) {
		mBtnOk.setOnClickListener(listener);
	}

	private void setOnClickListenerBtnCancel(
			View.OnClickListener listener) {
		mBtnCancel.setOnClickListener(listener);
	}

	private void initOneButton() {

		mBtnOk.setText(getString(R.string.ButtonOK));
		mBtnCancel.setVisibility(View.GONE);
	}

	private void initTwoButton(String textBtnOk, String textBtnCancel) {

		mBtnOk.setText(textBtnOk);
		mBtnCancel.setText(textBtnCancel);
	}

	private void initPopup(String title, String textInfo,
			int idIconDialogDrawable) {

		if (title != null && !title.isEmpty())
			mTvTitle.setText(title);
		else
			mTvTitle.setVisibility(View.GONE);

		if (textInfo != null && !textInfo.isEmpty())
			mTvInfo.setText(textInfo);

		// Zero is not a valid resource id, so only a positive id replaces the icon; otherwise the
		// layout's own image stays.
		if (idIconDialogDrawable > 0)
			mIcon.setImageResource(idIconDialogDrawable);

		super.show();
	}
}
