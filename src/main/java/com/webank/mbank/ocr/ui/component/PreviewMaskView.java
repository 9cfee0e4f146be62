package com.webank.mbank.ocr.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Dims the preview outside the card frame, outlines the frame and writes the current tip under
 * it. setTipInfo may be called from the recognizer thread.
 */
public class PreviewMaskView extends View {
    private final Rect frame;
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile String tipInfo;

    /**
     * @param frame the card frame in this view's coordinates (the view covers the whole screen)
     */
    public PreviewMaskView(Context context, Rect frame, String tipInfo) {
        super(context);
        this.frame = frame;
        this.tipInfo = tipInfo;
        float density = context.getResources().getDisplayMetrics().density;
        maskPaint.setColor(0x99000000);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        tipPaint.setColor(0xFFFFFFFF);
        tipPaint.setTextSize(16 * density);
        tipPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTipInfo(String tipInfo) {
        this.tipInfo = tipInfo;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
        String tip = tipInfo;
        if (tip != null) {
            canvas.drawText(tip, frame.centerX(), frame.bottom + tipPaint.getTextSize() * 2, tipPaint);
        }
    }
}
