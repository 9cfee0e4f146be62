/*
 * Draws a grey full-circle track and a blue arc that sweeps clockwise from the top in proportion
 * to mProgress, which is kept within 0 to 1. start animates mProgress linearly from its current
 * value to a target, and cancel or detaching from the window stops that animation.
 */
package com.solrodor.racingcourier.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A countdown ring: the swept part of the circle shows the progress, from 0 to 1.
 */
public class CircularProgressBar extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress;
    private ValueAnimator mAnimator;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void setProgress(float progress) {
        // Values outside 0 to 1 are clamped, so an animation toward a target above 1 stops at the
        // full ring.
        mProgress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    /**
     * Moves the progress from where it is to the target over the given time.
     */
    public void start(float target, long duration) {
        // Stops any earlier animation first, so two animators never write mProgress at once; the
        // new one starts from wherever the old one left it.
        cancel();
        mAnimator = ValueAnimator.ofFloat(mProgress, target);
        mAnimator.setDuration(Math.max(0, duration));
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    public void cancel() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the animation so its updates stop once the view leaves the window.
        cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the oval by half the stroke width, because the stroke is centred on the oval's
        // edge and would otherwise be clipped by the view bounds.
        float inset = mTrackPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mTrackPaint);
        // -90 degrees is 12 o'clock, so a progress of 0.25 sweeps 90 degrees clockwise to 3
        // o'clock.
        canvas.drawArc(mBounds, -90, 360 * mProgress, false, mProgressPaint);
    }
}
