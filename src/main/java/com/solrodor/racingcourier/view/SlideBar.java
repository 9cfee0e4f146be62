/*
 * Draws a white thumb over its children and moves it with a horizontal drag that this layout takes
 * over from its children. On release the raw drag distance decides whether the trigger listener
 * runs, and the thumb returns to the left either way. The thumb's travel and the trigger distance
 * both subtract the height, since the thumb occupies one height-wide square.
 */
package com.solrodor.racingcourier.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * "Slide to confirm": a thumb dragged from the left edge past most of the width and let go there
 * fires the trigger listener; let go earlier, it springs back. The label is the
 * SlideBarGradientView the layout puts inside.
 */
public class SlideBar extends FrameLayout {

    private static final float TRIGGER_FRACTION = 0.8f;

    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SlideBarGradientView mGradientView;
    private OnTriggerListener mOnTriggerListener;
    private float mDownX;
    /**
     * Thumb's left edge in pixels, kept between 0 and width minus height and reset to 0 on release
     * or cancel.
     */
    private float mThumbOffset;

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbPaint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If more than one child is a SlideBarGradientView the last one wins; with none,
        // getGradientView returns null.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SlideBarGradientView) {
                mGradientView = (SlideBarGradientView) getChildAt(i);
            }
        }
    }

    public SlideBarGradientView getGradientView() {
        return mGradientView;
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        this.mOnTriggerListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims every gesture, so children never receive touch events.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A 600 px drag on a 500x100 bar clamps to 400, which puts the thumb's right edge
                // at the bar's right edge.
                mThumbOffset = Math.max(0, Math.min(getWidth() - getHeight(), event.getX() - mDownX));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Uses the raw drag, not the clamped offset: with width 500 and height 100 the
                // drag must reach 500*0.8-100 = 300 px.
                boolean triggered = event.getX() - mDownX >= getWidth() * TRIGGER_FRACTION - getHeight();
                mThumbOffset = 0;
                invalidate();
                if (triggered && mOnTriggerListener != null) {
                    mOnTriggerListener.onTrigger();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mThumbOffset = 0;
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float radius = getHeight() / 2f;
        // Drawn after the children so it sits above the label, centred vertically with a radius of
        // 80% of half the height.
        canvas.drawCircle(mThumbOffset + radius, radius, radius * 0.8f, mThumbPaint);
    }

    public interface OnTriggerListener {
        void onTrigger();
    }
}
