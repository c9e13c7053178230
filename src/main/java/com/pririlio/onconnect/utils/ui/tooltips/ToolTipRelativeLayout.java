package com.pririlio.onconnect.utils.ui.tooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.view.View;

/**
 * Layer laid over a screen that holds its help bubbles; each bubble places itself next to the
 * view it explains.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

	public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolTipView showToolTipForView(ToolTip toolTip, View view) {
		ToolTipView toolTipView = new ToolTipView(getContext(), toolTip, view);
		// Wrap-content size comes from the text. Placement is set by the bubble itself through
		// setX/setY, not by layout rules.
		addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return toolTipView;
	}

	public ToolTipCustomView showToolTipCustomForView(ToolTip toolTip, View view) {
		// Returned so the caller can set its click listener.
		ToolTipCustomView toolTipView = new ToolTipCustomView(getContext(), toolTip, view);
		addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return toolTipView;
	}
}
