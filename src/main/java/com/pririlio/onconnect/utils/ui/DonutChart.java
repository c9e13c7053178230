package com.pririlio.onconnect.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring chart of a weigh-in: bone, muscle and fat arcs, each sized by its percentage of the full
 * circle, drawn clockwise from the top over a grey ring that stands for the rest of the body.
 */
public class DonutChart extends View {

	private static final int COLOR_REST = Color.rgb(224, 224, 224);
	private static final int COLOR_BONE = Color.rgb(242, 177, 52);
	private static final int COLOR_MUSCLE = Color.rgb(0, 130, 195);
	private static final int COLOR_FAT = Color.rgb(230, 80, 70);

	/** Ring thickness as a share of the chart's diameter. */
	private static final float RING_RATIO = 0.18f;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	private int mBone;
	private int mMuscle;
	private int mFat;

	public DonutChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.BUTT);
	}

	/**
	 * Sets the three percentages and redraws the chart.
	 */
	public void refreshUi(int bone, int muscle, int fat) {
		mBone = bone;
		mMuscle = muscle;
		mFat = fat;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Uses the smaller side of the padded area, so the ring stays round. A zero or negative
		// size (not laid out yet, or padding larger than the view) draws nothing.
		float diameter = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (diameter <= 0) {
			return;
		}
		// The stroke is centred on the oval's edge, so the oval is inset by half a stroke.
		// Diameter 200 gives stroke 36, an oval 164 wide, and an outer edge at 200.
		float stroke = diameter * RING_RATIO;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - diameter) / 2 + stroke / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - diameter) / 2 + stroke / 2;
		mOval.set(left, top, left + diameter - stroke, top + diameter - stroke);
		mPaint.setStrokeWidth(stroke);

		mPaint.setColor(COLOR_REST);
		// The grey ring goes first, so the coloured arcs cover it.
		canvas.drawArc(mOval, 0, 360, false, mPaint);

		// Above 100 % in total the arcs are shrunk together so they still fit in one turn.
		int total = Math.max(0, mBone) + Math.max(0, mMuscle) + Math.max(0, mFat);
		// The sum of 20, 50 and 40 is 110, so each percent is 360/110 ≈ 3.27°. Up to 100, one
		// percent is 3.6°, and 100 % is a full turn. Negative values count as 0 here.
		float degreesPerPercent = total > 100 ? 360f / total : 3.6f;
		// Canvas angles start at 3 o'clock and run clockwise, so -90 is the top.
		float start = -90;
		start = drawPart(canvas, start, mBone * degreesPerPercent, COLOR_BONE);
		start = drawPart(canvas, start, mMuscle * degreesPerPercent, COLOR_MUSCLE);
		drawPart(canvas, start, mFat * degreesPerPercent, COLOR_FAT);
	}

	/**
	 * Draws one arc from start and returns where the next one begins.
	 */
	private float drawPart(Canvas canvas, float start, float sweep, int color) {
		// A zero or negative sweep draws nothing, and the next arc starts where this one would
		// have.
		if (sweep > 0) {
			mPaint.setColor(color);
			canvas.drawArc(mOval, start, sweep, false, mPaint);
			return start + sweep;
		}
		return start;
	}
}
