/*
 * A radio button that draws a red dot near its top right once setShowRedDot(true) is called.
 */
package com.solrodor.racingcourier.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A tab button that can show a red dot at its top right corner.
 */
public class RedDotRadioButton extends RadioButton {

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mShowRedDot;

    public RedDotRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotPaint.setColor(Color.RED);
    }

    public void setShowRedDot(boolean show) {
        mShowRedDot = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowRedDot) {
            // Drawn after the button so it lies on top: radius 4dp, centred three quarters of the
            // way across and two radii down. At density 2 that is an 8px radius centred 16px from
            // the top.
            float radius = 4 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(getWidth() * 3 / 4f, radius * 2, radius, mDotPaint);
        }
    }
}
