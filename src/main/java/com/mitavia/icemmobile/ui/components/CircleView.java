package com.mitavia.icemmobile.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mitavia.icemmobile.R;

/**
 * Draws a white-filled circle with a 12px ring in mColor, an optional info label on a rounded
 * rectangle, the value text centred in the circle, and an optional unit next to or below the
 * value. The colour comes from the styled attribute or from a CircleValue rating.
 */
public class CircleView extends View {

	private float mRadius;
	private int mColor;
	private String mInfoText = "";
	private String mValueText = "";
	private String mUnit = "";
	private float mTextSize;
	private Drawable mExampleDrawable;
	private RectF mInfoRect;

	private Paint circlePaint;
	private Paint circleStrokePaint;
	private Paint squarePaint;

	private TextPaint mTextPaint;
	private float mTextWidthInfo;
	private float mTextHeightInfo;

	private TextPaint mValueTextPaint;
	private float mTextWidth;
	private float mTextHeight;
	private CircleValue mCircleValue = CircleValue.NOT_SET;

	private TextPaint mUnitPaint;
	private float mTextWidthUnit;
	private float mTextHeightUnit;

	/**
	 * Rating that setColorForTheValue maps to the ring and text colour. NOT_SET, like any unlisted
	 * value, maps to gray.
	 */
	public enum CircleValue {
		NOT_SET, WORST, BAD, MEDIUM, GOOD, BEST;
	}

	public CircleView(Context context) {
		super(context);
		init(null, 0);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Attribute indices 0 to 5 are radius, colour, info text, value text, unit and text size. A
	 * string attribute that is absent keeps its "" default, so the length checks in onDraw skip
	 * that text.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes (indices into R.styleable.CircleView)
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleView, defStyle, 0);
		try {
			// radius
			mRadius = a.getDimension(R.styleable.CircleView_radius, mRadius);
			// circle color
			mColor = a.getColor(R.styleable.CircleView_strokeColor, -1);

			// info text
			if (a.hasValue(R.styleable.CircleView_infoText)) {
				// Guarded by hasValue so an absent attribute never replaces the "" default. onDraw
				// and the measuring code call length() on these strings.
				mInfoText = a.getString(R.styleable.CircleView_infoText);
			}

			// value text
			if (a.hasValue(R.styleable.CircleView_valueText)) {
				mValueText = a.getString(R.styleable.CircleView_valueText);
			}

			// unit text
			if (a.hasValue(R.styleable.CircleView_unit)) {
				mUnit = a.getString(R.styleable.CircleView_unit);
			}

			// text size
			if (a.hasValue(R.styleable.CircleView_textSize)) {
				// Without this attribute mTextSize stays 0, so the value text is measured and
				// drawn at size 0 until setTextSize and a remeasure.
				mTextSize = a.getDimension(R.styleable.CircleView_textSize, 92);
			}
		} finally {
			// Recycled in finally so the TypedArray is returned even if reading throws. It must
			// not be read after this.
			a.recycle();
		}

		// Set up a default TextPaint object
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mValueTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mUnitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		// create paints
		circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// All six paints must exist before the next call, which configures every one of them.
		squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Update TextPaint and text measurements from attributes
		invalidateTextPaintAndMeasurements();

		// The rectangle's top sits 40px above the circle's lowest point (centre r + 6, bottom edge
		// 2r + 6). For r = 100: top 166, circle bottom 206, bottom 226, left 60, right 152, centred
		// on the circle like the label. It is computed once here, so setRadius does not move it.
		float left = 60;
		float top = 2 * mRadius - 40 + 6;
		float right = 2 * (mRadius + 6) - left;
		float bottom = top + 60;
		mInfoRect = new RectF(left, top, right, bottom);
	}

	/**
	 * Reapplies sizes and colours and remeasures all three texts. onDraw uses only these cached
	 * widths and descents, and the paints carry mColor. Any change to text, unit, text size or
	 * colour shows correctly only after this runs.
	 */
	private void invalidateTextPaintAndMeasurements() {

		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setTextSize(32);
		mTextPaint.setColor(getContext().getResources().getColor(R.color.white));
		mTextWidthInfo = mTextPaint.measureText(mInfoText);
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		// FontMetrics.bottom is the descent below the baseline. onDraw adds it to push the
		// baseline down from a vertical midpoint.
		mTextHeightInfo = fontMetrics.bottom;

		mValueTextPaint.setTextAlign(Paint.Align.CENTER);
		mValueTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mValueTextPaint.setTextSize(mTextSize);
		mValueTextPaint.setColor(mColor);
		mTextWidth = mValueTextPaint.measureText(mValueText);
		fontMetrics = mValueTextPaint.getFontMetrics();
		mTextHeight = fontMetrics.bottom;

		mUnitPaint.setTextAlign(Paint.Align.CENTER);
		mUnitPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// A unit longer than two characters is drawn smaller and below the value. A shorter one is
		// drawn larger, to the right of it. onDraw uses the same length test.
		if (mUnit.length() > 2) {
			mUnitPaint.setTextSize(24);
		} else {
			mUnitPaint.setTextSize(42);
		}
		mUnitPaint.setColor(mColor);
		mTextWidthUnit = mUnitPaint.measureText(mUnit);
		fontMetrics = mUnitPaint.getFontMetrics();
		mTextHeightUnit = fontMetrics.bottom;

		circleStrokePaint.setStyle(Paint.Style.STROKE);
		circleStrokePaint.setStrokeWidth(12);
		circleStrokePaint.setColor(mColor);

		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(Color.WHITE);

		squarePaint.setStyle(Paint.Style.FILL);
		squarePaint.setColor(mColor);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// the offset leaves room for half of the 12px circle stroke
		float circleCenter = mRadius + 6;

		// Draw the circle.

		float x = circleCenter;
		float y = circleCenter;

		// The fill is drawn before the ring so the stroke stays on top.
		canvas.drawCircle(x, y, mRadius, circlePaint);
		canvas.drawCircle(x, y, mRadius, circleStrokePaint);

		// draw the info rectangle
		if (mInfoText.length() > 0) {
			canvas.drawRoundRect(mInfoRect, 20, 20, squarePaint);
			x = circleCenter;
			// Baseline is the rectangle's vertical middle plus the info descent. x is the circle
			// centre because the paint is centre-aligned.
			y = mInfoRect.top + (mInfoRect.height() / 2) + mTextHeightInfo;
			canvas.drawText(mInfoText, x, y, mTextPaint);
		}
		
		if (mValueText.length() > 0) {
			x = circleCenter;
			y = circleCenter + mTextHeight;
			canvas.drawText(mValueText, x, y, mValueTextPaint);
		}
		if (mUnit.length() > 0) {
			if (mUnit.length() > 2) {
				// Centres the unit so its right edge lines up with the value's right edge. For
				// value width 80, unit width 30, centre 106: x = 131, unit 116..146, value
				// 66..146.
				x = mTextWidth / 2 + circleCenter - (mTextWidthUnit / 2);
				y = mTextHeight + circleCenter + mTextHeight / 2 + mTextHeightUnit + 10;
			} else {
				// With centre alignment the unit spans from 2px right of the value's right edge.
				// For value width 80, unit width 20, centre 106: x = 158, unit 148..168, value
				// ends at 146.
				x = (mTextWidth / 2) + circleCenter + (mTextWidthUnit / 2) + 2;
				y = mTextHeight + circleCenter + mTextHeight / 2 - mTextHeightUnit;

			}
			canvas.drawText(mUnit, x, y, mUnitPaint);
		}
	}

	/**
	 * Gets the radius attribute
	 * 
	 * @return The radius attribute value
	 */
	public float getRadius() {
		return mRadius;
	}

	/**
	 * Sets the radius attribute
	 * 
	 * @param radius
	 *            The radius attribute value to use
	 */
	public void setRadius(float radius) {
		mRadius = radius;
		// invalidate redraws and requestLayout re-measures. The info rectangle keeps the position
		// computed in init.
		invalidate();
		requestLayout();
	}

	/**
	 * @return mTextSize
	 */
	public float getTextSize() {
		return mTextSize;
	}

	/**
	 * @param textSize
	 */
	public void setTextSize(float textSize) {
		// The new size reaches the value paint only at the next invalidateTextPaintAndMeasurements
		// call.
		this.mTextSize = textSize;
	}

	/**
	 * Gets the color attribute value.
	 * 
	 * @return The color attribute value.
	 */
	public int getColor() {
		return mColor;
	}

	/**
	 * Sets the color attribute value.
	 * 
	 * @param color
	 *            The color attribute value to use.
	 */
	public void setColor(int color) {
		mColor = color;
		invalidateTextPaintAndMeasurements();
		invalidate();
		requestLayout();
	}

	/**
	 * Gets the infoText attribute value.
	 * 
	 * @return The info text attribute value.
	 */
	public String getInfoText() {
		return mInfoText;
	}

	/**
	 * Sets the info text drawn in the rectangle.
	 * 
	 * @param infoText
	 *            The info text to use.
	 */
	public void setInfoText(String infoText) {
		// Must not be null: it is measured now and its length is read in onDraw.
		mInfoText = infoText;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Gets the value text attribute value.
	 * 
	 * @return The value text attribute value.
	 */
	public String getValueText() {
		return mValueText;
	}

	/**
	 * Sets the value text drawn in the circle.
	 * 
	 * @param valueText
	 *            The value text to use.
	 */
	public void setValueText(String valueText) {
		mValueText = valueText;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Sets the value text and picks the color matching the given value.
	 * 
	 * @param valueText
	 *            The value text to use.
	 * @param circleValue
	 *            The value rating that selects the color.
	 */
	public void setValueTextWithCircleValue(String valueText, CircleValue circleValue) {
		mCircleValue = circleValue;
		// The colour must be set before the remeasure below, which copies mColor into the paints.
		this.setColorForTheValue();

		mValueText = valueText;
		this.invalidateTextPaintAndMeasurements();
		invalidate();
		requestLayout();
	}

	/**
	 * Sets the value text and unit and picks the color matching the given value.
	 * 
	 * @param valueText
	 *            The value text to use.
	 * @param circleValue
	 *            The value rating that selects the color.
	 * @param unit
	 *            The unit text to use.
	 */
	public void setValueTextWithCircleValueAndUnit(String valueText, CircleValue circleValue, String unit) {
		mCircleValue = circleValue;
		this.setColorForTheValue();

		mUnit = unit;
		mValueText = valueText;
		this.invalidateTextPaintAndMeasurements();
		invalidate();
		requestLayout();
	}

	/**
	 * Maps the current circle value to its color.
	 */
	private void setColorForTheValue() {
		switch (mCircleValue) {
		case WORST:
			mColor = getContext().getResources().getColor(R.color.ic_circle_red);
			break;
		case BAD:
			mColor = getContext().getResources().getColor(R.color.ic_circle_orange);
			break;
		case MEDIUM:
			mColor = getContext().getResources().getColor(R.color.ic_circle_yellow);
			break;
		case GOOD:
			mColor = getContext().getResources().getColor(R.color.ic_circle_yellow_green);
			break;
		case BEST:
			mColor = getContext().getResources().getColor(R.color.ic_circle_green);
			break;
		default:
			mColor = getContext().getResources().getColor(R.color.ic_gray);
			break;
		}
	}

	/**
	 * Gets the unit attribute value.
	 * 
	 * @return The unit attribute value.
	 */
	public String getUnit() {
		return mUnit;
	}

	/**
	 * Sets the unit attribute value.
	 * 
	 * @param unit
	 *            The unit attribute value to use.
	 */
	public void setUnit(String unit) {
		// The unit's size (24 or 42) and its width stay those of the previous unit until the next
		// remeasure. onDraw still uses them.
		this.mUnit = unit;
	}

	/**
	 * Gets the example drawable attribute value.
	 * 
	 * @return The example drawable attribute value.
	 */
	public Drawable getExampleDrawable() {
		return mExampleDrawable;
	}

	/**
	 * Sets the view's example drawable attribute value.
	 * 
	 * @param exampleDrawable
	 *            The example drawable attribute value to use.
	 */
	public void setExampleDrawable(Drawable exampleDrawable) {
		mExampleDrawable = exampleDrawable;
	}
}
