/*
 * Draws the letters evenly down its height and maps each touch to the letter under it. mChoose
 * holds the letter last reported, so the listener and overlay are updated only when the touched
 * letter changes. A released or cancelled touch resets it and hides the overlay.
 */
package com.solrodor.racingcourier.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A vertical A-Z index. Touching a letter reports it and shows it in the overlay until the touch
 * ends.
 */
public class SideLetterBar extends View {

    private static final String[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView mOverlay;
    private OnLetterChangedListener mOnLetterChangedListener;
    private int mChoose = -1;

    public SideLetterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOverlay(TextView overlay) {
        this.mOverlay = overlay;
    }

    public void setOnLetterChangedListener(OnLetterChangedListener listener) {
        this.mOnLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each letter gets an equal cell, with its baseline a quarter cell above the cell's
        // bottom.
        float cell = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell / 4, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multiplies the touch's fraction of the height by the letter count and truncates it. The
        // result is then clamped, so touches above or below the bar pick the first or last letter.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Reset to -1 so the next touch reports its letter even if it is the one just
            // released; the release itself calls no listener.
            mChoose = -1;
            if (mOverlay != null) {
                mOverlay.setVisibility(GONE);
            }
            return true;
        }
        if (index != mChoose) {
            mChoose = index;
            if (mOnLetterChangedListener != null) {
                mOnLetterChangedListener.onLetterChanged(LETTERS[index]);
            }
            if (mOverlay != null) {
                mOverlay.setText(LETTERS[index]);
                mOverlay.setVisibility(VISIBLE);
            }
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    public interface OnLetterChangedListener {
        void onLetterChanged(String letter);
    }
}
