package com.sf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Overlay over the OCR camera preview: the corners of the guide box (inset by the margins), the
 * barcode box the engine uses and the bill outline found in the last frame.
 * Preview positions are mapped to the view as OcrView.setBarPos scales them: preview x lengths by
 * viewHeight / previewWidth about the centre, preview y lengths by viewWidth / previewHeight.
 */
public class AnimView extends View {
    private final Paint bigBoxPaint = newPaint(0xFFFF0000, 3);
    private final Paint barBoxPaint = newPaint(0xFFFF0000, 3);
    private final Paint detectBoxPaint = newPaint(0xFF0000FF, 3);
    private int marginHorizontal;
    private int marginVertical;
    private int bigBoxLength;

    private int previewWidth;
    private int previewHeight;
    private int[] barPos;
    // Written by the decoder thread, drawn on the main thread.
    private volatile int[] detectPos;
    private volatile boolean detectValid;

    public AnimView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        marginHorizontal = (int) (40 * density);
        marginVertical = (int) (20 * density);
        bigBoxLength = (int) (24 * density);
    }

    private static Paint newPaint(int color, int strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    public void setBigBoxColor(int color) {
        bigBoxPaint.setColor(color);
    }

    public void setBarBoxColor(int color) {
        barBoxPaint.setColor(color);
    }

    public void setDetectBoxColor(int color) {
        detectBoxPaint.setColor(color);
    }

    public void setBigBoxStrokeWidth(int width) {
        bigBoxPaint.setStrokeWidth(width);
    }

    public void setBarBoxStrokeWidth(int width) {
        barBoxPaint.setStrokeWidth(width);
    }

    public void setDetectBoxStrokeWidth(int width) {
        detectBoxPaint.setStrokeWidth(width);
    }

    public void setMarginHorizontal(int margin) {
        marginHorizontal = margin;
    }

    public void setMarginVertical(int margin) {
        marginVertical = margin;
    }

    public void setBigBoxLength(int length) {
        bigBoxLength = length;
    }

    public void updateBigBoxColor(int color) {
        setBigBoxColor(color);
        invalidate();
    }

    public void updateBarBoxColor(int color) {
        setBarBoxColor(color);
        invalidate();
    }

    public void updateDetectBoxColor(int color) {
        setDetectBoxColor(color);
        invalidate();
    }

    public void updateBigBoxStrokeWidth(int width) {
        setBigBoxStrokeWidth(width);
        invalidate();
    }

    public void updateBarBoxStrokeWidth(int width) {
        setBarBoxStrokeWidth(width);
        invalidate();
    }

    public void updateDetectBoxStrokeWidth(int width) {
        setDetectBoxStrokeWidth(width);
        invalidate();
    }

    public void updateMarginHorizontal(int margin) {
        setMarginHorizontal(margin);
        invalidate();
    }

    public void updateMarginVertical(int margin) {
        setMarginVertical(margin);
        invalidate();
    }

    public void updateBigBoxLength(int length) {
        setBigBoxLength(length);
        invalidate();
    }

    /**
     * @param barPos the barcode box in preview pixels: left, top, width, height
     */
    public void onPreviewSizeChanged(int previewWidth, int previewHeight, int[] barPos) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.barPos = barPos;
        invalidate();
    }

    /**
     * May be called from any thread.
     *
     * @param positions the bill outline in frame pixels: four corners x1, y1 .. x4, y4
     * @param valid     whether the outline belongs to an accepted bill
     */
    public void showDetectResult(int[] positions, boolean valid, int imageWidth, int imageHeight) {
        this.detectPos = positions;
        this.detectValid = valid;
        postInvalidate();
    }

    private float toViewX(float x) {
        return getWidth() / 2f + (x - previewWidth / 2f) * getHeight() / previewWidth;
    }

    private float toViewY(float y) {
        return y * getWidth() / previewHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = marginHorizontal;
        float top = marginVertical;
        float right = getWidth() - marginHorizontal;
        float bottom = getHeight() - marginVertical;
        float[] corners = {left, top, 1, 1, right, top, -1, 1, left, bottom, 1, -1, right, bottom, -1, -1};
        for (int i = 0; i < corners.length; i += 4) {
            canvas.drawLine(corners[i], corners[i + 1], corners[i] + corners[i + 2] * bigBoxLength, corners[i + 1], bigBoxPaint);
            canvas.drawLine(corners[i], corners[i + 1], corners[i], corners[i + 1] + corners[i + 3] * bigBoxLength, bigBoxPaint);
        }
        if (previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        if (barPos != null && barPos.length >= 4) {
            canvas.drawRect(toViewX(barPos[0]), toViewY(barPos[1]), toViewX(barPos[0] + barPos[2]),
                    toViewY(barPos[1] + barPos[3]), barBoxPaint);
        }
        int[] pos = detectPos;
        if (pos != null && pos.length >= 8 && (pos[0] | pos[1] | pos[2] | pos[3]) != 0) {
            Path path = new Path();
            path.moveTo(toViewX(pos[0]), toViewY(pos[1]));
            for (int i = 2; i < 8; i += 2) {
                path.lineTo(toViewX(pos[i]), toViewY(pos[i + 1]));
            }
            path.close();
            detectBoxPaint.setAlpha(detectValid ? 255 : 160);
            canvas.drawPath(path, detectBoxPaint);
        }
    }
}
