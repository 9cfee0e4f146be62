/*
 * Draws a bold, centered text label with an icon to its left, and sweeps a bright band across the
 * text by animating a linear-gradient shader. A repeating ValueAnimator runs from 90 to 1200. Each
 * update rebuilds the shader and asks for a redraw, and onDraw puts the latest shader on the text
 * paint. Detaching from the window cancels a running animation and flags it to restart on
 * reattach. stopAnimatorAndChangeColor swaps the sweep for a flat slide-colored fill.
 */
package com.solrodor.racingcourier.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.solrodor.racingcourier.R;

public class SlideBarGradientView extends View {

	private static final String TAG = "SlideBarGradientView";
	private static final boolean DEBUG = false;

	/**
	 * Start and end positions, in pixels, of the animated gradient edge.
	 */
	private static final int mMinWidth = 90;
	private static final int mMaxWidth = 1200;

	private static final int mUpdateStep = 15;

	private String mStringToShow;
	private float mIndex = 0;

	private float mTextHeight;

	private int mWidth;
	private int mHeight;
	private int mTextSize;

	int mDefaultColor;
	int mSlideColor;

	private static final int mSlideIconOffSetTop = 2;
	private Drawable mSlideIcon;
	private int mSlideIconWidth;
	private int mSlideIconHeight;

	private ValueAnimator animator;
	private boolean mResumeOnAttach;

	private Paint mTextPaint;

	private Shader mShader;

	private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// mIndex gets the animator's current float, between 90 and 1200.
			mIndex = Float.parseFloat(animation.getAnimatedValue().toString());
			// highlight band of the gradient trails the animated position by 300px
			mShader = new LinearGradient(mIndex - 300, 100, mIndex , 100, new int[] { mDefaultColor, mDefaultColor, mDefaultColor, mSlideColor, mSlideColor, mDefaultColor,
					mDefaultColor, mDefaultColor }, null, Shader.TileMode.CLAMP);
			// postInvalidate queues the redraw, and onDraw then reads the new mShader.
			SlideBarGradientView.this.postInvalidate();
		}
	};

	public SlideBarGradientView(Context context) {
		super(context);
	}

	public SlideBarGradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray tar = context.obtainStyledAttributes(attrs, R.styleable.SlideBarGradientView);
		mStringToShow = tar.getString(0);
		// Attributes are read by index in styleable order, and the text size falls back to 40 px
		// when unset.
		mTextSize = (int) tar.getDimension(1, 40);
		mDefaultColor = tar.getColor(2, Color.GRAY);
		mSlideColor = tar.getColor(3, 0xffffffff);
		mSlideIcon = context.getResources().getDrawable(R.drawable.slide_icon);
		// These intrinsic sizes feed the icon placement in onDraw.
		mSlideIconWidth = mSlideIcon.getMinimumWidth();
		mSlideIconHeight = mSlideIcon.getMinimumHeight();
		tar.recycle();

		animator = ValueAnimator.ofFloat(mMinWidth, mMaxWidth);
		animator.setDuration(1800);
		animator.addUpdateListener(mAnimatorUpdateListener);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.start();

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(mSlideColor);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		// ascent() is negative, so subtracting half of it in onDraw moves the baseline down to
		// center the text; with ascent -30 and height 100 the baseline is 50 + 15 - 2 = 63.
		mTextHeight = mTextPaint.ascent();
		setFocusable(true);
	}
	
	public void setStringToShow(String stringToShow) {
		mStringToShow = stringToShow;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		mTextPaint.setShader(mShader);
		// Icon x is half of (the free space left of the centered text minus icon width); with
		// width 600, text 200 and icon 40 that is ((600-200)/2 - 40)/2 = 80.
		canvas.drawBitmap(((BitmapDrawable) mSlideIcon).getBitmap(), ((mWidth - mTextPaint.measureText(mStringToShow)) / 2 - mSlideIconWidth) / 2, mHeight / 2 - (int) (mSlideIconHeight / 2)
				+ mSlideIconOffSetTop , null);
		canvas.drawText(mStringToShow, mWidth / 2 + 20, mHeight / 2 - mTextHeight / 2 - mSlideIconOffSetTop, mTextPaint);
	}

	public void stopAnimatorAndChangeColor() {
		Log.w(TAG, "stopGradient");
		animator.cancel();
		// Two equal color stops give a solid slide-colored text once the sweep stops.
		mShader = new LinearGradient(0, 100, mIndex, 100, new int[] { mSlideColor, mSlideColor}, null, Shader.TileMode.CLAMP);
		invalidate();
	}
	
	public void startAnimator() {
		animator.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts only an animation that onDetachedFromWindow cancelled.
		if (mResumeOnAttach) {
			mResumeOnAttach = false;
			animator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animator != null && animator.isStarted()) {
			mResumeOnAttach = true;
			animator.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the raw spec sizes, which onDraw uses for centering.
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
	}

}
