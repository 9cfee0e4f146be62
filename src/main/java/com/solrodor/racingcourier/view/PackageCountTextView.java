/*
 * Single-line, end-ellipsized label that shows a type followed by a count, or by a bracketed
 * weight drawn at 80% size. The type, count and weight are kept in fields so that setCount and
 * setWeight can rebuild the text around the type given earlier.
 */
package com.solrodor.racingcourier.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solrodor.racingcourier.R;

import xcoding.commons.util.MathUtilities;
import xcoding.commons.util.StringUtilities;

/**
 * 件数/重量的显示
 */
public class PackageCountTextView extends TextView {

	private static final String SPACE = " ";
	
	private String mType;
	private int mCount;
	private double mWeight;
	
	class VerticalCenterRelativeSizeSpan extends RelativeSizeSpan {

		public VerticalCenterRelativeSizeSpan(float proportion) {
			super(proportion);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Fix vertical alignment
			float ascent = ds.ascent();
			super.updateDrawState(ds);
			float newAscent = ds.getFontMetrics().ascent;
			// Keeps the shrunken text centred. Ascent is negative, so going from -20 to -16 gives
			// (-20 - -16) / 2 = -2, which shifts the baseline up by 2 px.
			ds.baselineShift = (int)(ds.baselineShift + (ascent - newAscent) / 2);

		}

		@Override
		public void updateMeasureState(TextPaint ds) {
			// Measuring with the same size and shift keeps the line height consistent with what is
			// drawn.
			updateDrawState(ds);
		}
	}

	public PackageCountTextView(Context context) {
		super(context);

		init();
	}

	public PackageCountTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public PackageCountTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setTypeAndCount(String type, int count) {
		this.mType = type;
		this.mCount = count;

		// Type, a space, then the count, e.g. "Box" and 3 give "Box 3".
		setText(type + SPACE + count);
	}

	public void setTypeAndWeight(String type, double weight) {
		this.mType = type;
		this.mWeight = weight;
		
		String weightStr = StringUtilities.replaceWords(getResources().getString(R.string.text_kg_with_value_brackets), "{0}", MathUtilities.round(weight, 1));

		Spannable span = new SpannableString(type + weightStr);
		// Only the weight part, from type.length() to the end, is shrunk. The type keeps the
		// normal size.
		span.setSpan(new VerticalCenterRelativeSizeSpan(0.8f), type.length(), type.length() + weightStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		setText(span);
	}

	public void setCount(int count) {
		this.mCount = count;

		// Reuses the type from the last setter. If no type was ever set, Java concatenation writes
		// it as "null".
		setText(mType + SPACE + count);
	}

	public void setWeight(double weight) {
		this.mWeight = weight;
		
		String weightStr = StringUtilities.replaceWords(getResources().getString(R.string.text_kg_with_value_brackets), "{0}", MathUtilities.round(weight, 1));

		// Unlike setTypeAndWeight, this also appends a space and the stored count after the
		// weight. The span still covers only the weight part.
		Spannable span = new SpannableString(mType + weightStr + SPACE + mCount);
		span.setSpan(new VerticalCenterRelativeSizeSpan(0.8f), mType.length(), mType.length() + weightStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		setText(span);
	}

	public String getType() {
		return mType;
	}

	public int getCount() {
		return mCount;
	}

	public double getWeight() {
		return mWeight;
	}
}
