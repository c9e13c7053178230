package com.pririlio.onconnect.utils.ui.tooltips;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

/**
 * Help bubble of the home screens: the same bubble as ToolTipView, reporting its click through
 * its own listener. A click (or callOnClick()) removes it.
 */
@SuppressLint("ViewConstructor")
public class ToolTipCustomView extends ToolTipView {

	public interface OnToolTipCustomViewClickedListener {
		void onToolTipCustomViewClicked(ToolTipCustomView customToolTip);
	}

	/**
	 * Separate from the base listener, which this class never calls, because onClicked is
	 * overridden.
	 */
	private OnToolTipCustomViewClickedListener mCustomListener;

	public ToolTipCustomView(Context context, ToolTip toolTip, View target) {
		super(context, toolTip, target);
	}

	public void setOnToolTipCustomViewClickedListener(OnToolTipCustomViewClickedListener listener) {
		mCustomListener = listener;
	}

	@Override
	protected void onClicked() {
		// Removed before the listener runs, so the listener sees a detached bubble.
		remove();
		if (mCustomListener != null) {
			mCustomListener.onToolTipCustomViewClicked(this);
		}
	}
}
