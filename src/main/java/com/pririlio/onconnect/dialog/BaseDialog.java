package com.pririlio.onconnect.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's dialogs: keeps the context it was built with and reads strings through it.
 */
public class BaseDialog extends Dialog {

	/**
	 * Keeps the context exactly as passed, because Dialog's own getContext can return a theme
	 * wrapper around it.
	 */
	protected Context mContext;

	/**
	 * Hides DialogInterface.OnClickListener, which every Dialog would otherwise hand down to its
	 * subclasses: being private it is not inherited itself, so in a subclass the simple name
	 * OnClickListener means the imported android.view.View.OnClickListener.
	 */
	@SuppressWarnings("unused")
	private interface OnClickListener {
	}

	/**
	 * @param context the screen showing the dialog
	 * @param themeResId dialog theme, 0 for the default one
	 */
	public BaseDialog(Context context, int themeResId) {
		super(context, themeResId);
		mContext = context;
	}

	public String getString(int resId) {
		return mContext.getString(resId);
	}

	public String getString(int resId, Object... formatArgs) {
		// formatArgs are applied as in String.format, e.g. a string "%1$d sessions" with 3 gives
		// "3 sessions".
		return mContext.getString(resId, formatArgs);
	}
}
