package com.pririlio.onconnect.utils.ui.tooltips;

import android.graphics.Color;

/**
 * Settings of one help bubble, filled in builder style and read by the views that draw it.
 */
public class ToolTip {

	/** Bubble above its target, arrow pointing down (the default). */
	public static final int POSITION_ABOVE = 1;
	/** Bubble below its target, arrow pointing up. */
	public static final int POSITION_BELOW = 2;

	/** The bubble fades in (the default). */
	public static final int ANIMATION_FADE = 101;
	/** The bubble grows out of its arrow tip. */
	public static final int ANIMATION_POP = 102;

	/**
	 * Stays 0 until withText is called; ToolTipView passes it straight to setText(int).
	 */
	private int mTextResId;
	private int mColor = Color.DKGRAY;
	private boolean mShadow = true;
	/**
	 * ToolTipView checks only for ANIMATION_POP, so any other value fades.
	 */
	private int mAnimationType = ANIMATION_FADE;
	/**
	 * ToolTipView checks only for POSITION_BELOW, so any other value puts the bubble above.
	 */
	private int mPosition = POSITION_ABOVE;
	private boolean mInParent;

	/**
	 * Finish the settings before building the bubble: ToolTipView reads the text, colour, shadow
	 * and arrow padding in its constructor.
	 */
	public ToolTip withText(int resId) {
		mTextResId = resId;
		return this;
	}

	public ToolTip withColor(int color) {
		mColor = color;
		return this;
	}

	public ToolTip withShadow(boolean shadow) {
		mShadow = shadow;
		return this;
	}

	/**
	 * @param animationType ANIMATION_FADE or ANIMATION_POP
	 */
	public ToolTip withAnimationType(int animationType) {
		mAnimationType = animationType;
		return this;
	}

	/**
	 * @param position POSITION_ABOVE or POSITION_BELOW
	 */
	public ToolTip withPosition(int position) {
		mPosition = position;
		return this;
	}

	/**
	 * @param inParent true puts the bubble inside the target's own area, against its top edge
	 *                 (below) or its bottom edge (above), instead of outside it; suits a large
	 *                 target such as a header image pointing at something beyond it
	 */
	public ToolTip withInParent(boolean inParent) {
		mInParent = inParent;
		return this;
	}

	public int getTextResId() {
		return mTextResId;
	}

	public int getColor() {
		return mColor;
	}

	public boolean hasShadow() {
		return mShadow;
	}

	public int getAnimationType() {
		return mAnimationType;
	}

	public int getPosition() {
		return mPosition;
	}

	public boolean isInParent() {
		return mInParent;
	}
}
