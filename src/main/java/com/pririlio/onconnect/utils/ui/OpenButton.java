package com.pririlio.onconnect.utils.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.pririlio.onconnect.utils.FontHelper;

/**
 * Button drawn with the app font (assets/OpenSans.ttf).
 */
public class OpenButton extends AppCompatButton {

	/**
	 * The only constructor takes attributes, so the button is built from a layout. The font set
	 * after super replaces any typeface from XML.
	 */
	public OpenButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout editor cannot read the app's assets, so it keeps the default font.
		if (!isInEditMode()) {
			FontHelper.setCustomFont(this, context, "OpenSans.ttf");
		}
	}
}
