/*
 * Sets up a help bubble around its target in three steps: the constructor reserves padding for the
 * arrow and shadow and keeps the bubble transparent, each pre-draw pass while attached moves it
 * next to the target and places the arrow, and onDraw paints the arrow and body as one path under
 * the text. mArrowX is written by onPreDraw and read by onDraw, and mShown makes the entry
 * animation run once. Subclasses change what a click does by overriding onClicked.
 */
package com.pririlio.onconnect.utils.ui.tooltips;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * Help bubble with an arrow pointing at its target view, shown inside a ToolTipRelativeLayout.
 * It follows the target on every frame and goes away when clicked.
 */
@SuppressLint("ViewConstructor")
public class ToolTipView extends TextView implements ViewTreeObserver.OnPreDrawListener {

	public interface OnToolTipViewClickedListener {
		void onToolTipViewClicked(ToolTipView toolTipView);
	}

	private static final float ARROW_HEIGHT_DP = 8;
	private static final float ARROW_HALF_WIDTH_DP = 8;
	private static final float CORNER_DP = 4;
	private static final float SHADOW_DP = 3;
	private static final long ANIMATION_DURATION_MS = 250;

	private final ToolTip mToolTip;
	private final View mTarget;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final RectF mBody = new RectF();
	private final float mDensity;
	private final float mShadow;

	private float mArrowX;
	private boolean mShown;
	private OnToolTipViewClickedListener mListener;

	public ToolTipView(Context context, ToolTip toolTip, View target) {
		super(context);
		mToolTip = toolTip;
		mTarget = target;
		mDensity = context.getResources().getDisplayMetrics().density;
		// Shadow size in pixels; it is also added to the padding and inset from the body's edges
		// so the shadow is not clipped.
		mShadow = toolTip.hasShadow() ? SHADOW_DP * mDensity : 0;

		setText(toolTip.getTextResId());
		setTextColor(Color.WHITE);
		// The bubble is at most 80 % of the screen width, so long text wraps.
		setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f));
		int padH = (int) (12 * mDensity + mShadow);
		// With density 2 and a shadow: 12*2+6 = 30 px at the sides and 8*2+6 = 22 px at top and
		// bottom, plus 16 px of arrow on the arrow's side (38 px on top when below).
		int padV = (int) (8 * mDensity + mShadow);
		int arrow = (int) (ARROW_HEIGHT_DP * mDensity);
		if (isBelow()) {
			setPadding(padH, padV + arrow, padH, padV);
		} else {
			setPadding(padH, padV, padH, padV + arrow);
		}

		mPaint.setColor(toolTip.getColor());
		if (toolTip.hasShadow()) {
			// Shadows of shapes are drawn only in software.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
			// The shadow's blur equals mShadow, and it is pushed down by half of that.
			mPaint.setShadowLayer(mShadow, 0, mShadow / 2, 0x55000000);
		}
		// Hidden until the first frame has placed it next to its target.
		setAlpha(0f);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClicked();
			}
		});
	}

	public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
		mListener = listener;
	}

	/**
	 * Takes the bubble off the screen; calling it again does nothing.
	 */
	public void remove() {
		ViewGroup parent = (ViewGroup) getParent();
		// After the first removal the parent is null, so a second call does nothing.
		if (parent != null) {
			parent.removeView(this);
		}
	}

	/**
	 * Called on a click: removes the bubble and tells the listener.
	 */
	protected void onClicked() {
		remove();
		if (mListener != null) {
			mListener.onToolTipViewClicked(this);
		}
	}

	private boolean isBelow() {
		return mToolTip.getPosition() == ToolTip.POSITION_BELOW;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Tracking runs only while attached; removing it on detach stops a removed bubble from
		// being placed again.
		getViewTreeObserver().addOnPreDrawListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnPreDrawListener(this);
		super.onDetachedFromWindow();
	}

	/**
	 * Places the bubble against its target, in the coordinates of the layout holding it, and
	 * starts the entry animation the first time.
	 */
	@Override
	public boolean onPreDraw() {
		View parent = (View) getParent();
		// Before the first layout the width is 0 and no position can be computed; returning true
		// still lets the frame draw.
		if (parent == null || getWidth() == 0) {
			return true;
		}
		int[] parentLoc = new int[2];
		int[] targetLoc = new int[2];
		parent.getLocationInWindow(parentLoc);
		mTarget.getLocationInWindow(targetLoc);
		// Window coordinates of both views are subtracted so the target is expressed in the
		// parent's coordinates, which setX/setY use.
		float targetX = targetLoc[0] - parentLoc[0];
		float targetY = targetLoc[1] - parentLoc[1];
		float targetCenter = targetX + mTarget.getWidth() / 2f;

		// Centres the bubble on the target but keeps it inside the parent: with parent 1000,
		// bubble 400 and target centre 900, 700 is clamped to 600; a bubble wider than the parent
		// ends at 0.
		float x = Math.max(0, Math.min(targetCenter - getWidth() / 2f, parent.getWidth() - getWidth()));
		float y;
		if (isBelow()) {
			y = mToolTip.isInParent() ? targetY : targetY + mTarget.getHeight();
		} else {
			y = mToolTip.isInParent() ? targetY + mTarget.getHeight() - getHeight() : targetY - getHeight();
		}
		// The arrow keeps a corner plus half an arrow (and the shadow) away from each side: with
		// density 2 and shadow 6 this is 6 + 24 = 30 px.
		float edge = mShadow + (CORNER_DP + ARROW_HALF_WIDTH_DP) * mDensity;
		float arrowX = Math.max(edge, Math.min(targetCenter - x, getWidth() - edge));

		// Only a change triggers invalidate, so a still target does not cause a redraw on every
		// frame.
		if (x != getX() || y != getY() || arrowX != mArrowX) {
			setX(x);
			setY(y);
			mArrowX = arrowX;
			invalidate();
		}
		if (!mShown) {
			mShown = true;
			if (mToolTip.getAnimationType() == ToolTip.ANIMATION_POP) {
				// The pop grows out of the arrow tip: the top edge when below, the bottom edge
				// when above.
				setPivotX(arrowX);
				setPivotY(isBelow() ? 0 : getHeight());
				setScaleX(0f);
				setScaleY(0f);
				animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(ANIMATION_DURATION_MS);
			} else {
				animate().alpha(1f).setDuration(ANIMATION_DURATION_MS);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float arrowHeight = ARROW_HEIGHT_DP * mDensity;
		float arrowHalf = ARROW_HALF_WIDTH_DP * mDensity;
		float corner = CORNER_DP * mDensity;
		mPath.reset();
		if (isBelow()) {
			// Below: the arrow tip is at y = 0 and the body starts under the arrow.
			mBody.set(mShadow, arrowHeight, getWidth() - mShadow, getHeight() - mShadow);
			mPath.moveTo(mArrowX - arrowHalf, mBody.top);
			mPath.lineTo(mArrowX, 0);
			mPath.lineTo(mArrowX + arrowHalf, mBody.top);
		} else {
			mBody.set(mShadow, 0, getWidth() - mShadow, getHeight() - arrowHeight - mShadow);
			mPath.moveTo(mArrowX - arrowHalf, mBody.bottom);
			mPath.lineTo(mArrowX, mBody.bottom + arrowHeight);
			mPath.lineTo(mArrowX + arrowHalf, mBody.bottom);
		}
		mPath.close();
		// The arrow triangle and the rounded body are one path, so they fill in a single colour
		// and cast one shadow.
		mPath.addRoundRect(mBody, corner, corner, Path.Direction.CW);
		canvas.drawPath(mPath, mPaint);
		// The text is drawn after the shape so it stays on top.
		super.onDraw(canvas);
	}
}
