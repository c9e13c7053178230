package com.pririlio.onconnect.utils.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pririlio.onconnect.utils.FontHelper;

/**
 * Text view drawn with the app font (assets/OpenSans.ttf).
 */
public class OpenTextView extends AppCompatTextView {

	/**
	 * The only constructor takes attributes, so the view is built from a layout. The font set
	 * after super replaces any typeface from XML.
	 */
	public OpenTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout editor cannot read the app's assets, so it keeps the default font.
		if (!isInEditMode()) {
			FontHelper.setCustomFont(this, context, "OpenSans.ttf");
		}
	}
}
