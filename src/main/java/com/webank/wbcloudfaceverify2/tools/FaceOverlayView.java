/*
 * Overlay view that outlines the latest face rectangle from setFaces in red and a fixed capture
 * region in blue. The capture region is defined in 720x1280 preview pixels. It is mapped once, in
 * the constructor, onto the screen using the scale and centering offset of a preview that fills
 * the screen.
 */
package com.webank.wbcloudfaceverify2.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.webank.normal.tools.WLogger;

public class FaceOverlayView extends View {

    /**
     * Capture region in 720x1280 preview pixels, before mapping.
     */
    private static final Rect DEFAULT_FACE_RECT = new Rect(50,110,670,832);

    private Paint faceRectPaint;
    private Paint faceBgPaint;
    private RectF faceRect = new RectF();

    private Rect faceBgRect;
    private int faceBgArea;

    public FaceOverlayView(Context context) {
        super(context);
        initPaints();
        initRects();
    }

    //init
    private void initPaints(){
        faceRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        faceRectPaint.setColor(Color.RED);
        faceRectPaint.setStyle(Paint.Style.STROKE);
        faceRectPaint.setStrokeWidth(5);
        faceRectPaint.setAlpha(180);

        faceBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        faceBgPaint.setColor(Color.BLUE);
        faceBgPaint.setStyle(Paint.Style.STROKE);
        faceBgPaint.setStrokeWidth(5);
        faceBgPaint.setAlpha(180);

    }
    private void initRects(){
        int screenWidth = CommonUtils2.getScreenWidth();
        int screenHeight = CommonUtils2.getScreenHeight();
        int previewWidth = 720;
        int previewHeight = 1280;
        float dx;
        float dy;
        float ratio;

        // Cross-multiplying compares aspect ratios without division. A relatively wider preview is
        // scaled to the screen height, and its horizontal overflow is split evenly, giving a
        // negative dx. For a 1080x2160 screen, 1555200 > 1382400, so ratio is 1.6875, dx is -67.5,
        // and the region maps to (16, 185, 1063, 1404).
        if(previewWidth * screenHeight > screenWidth * previewHeight){
            ratio = screenHeight * 1.0f / previewHeight;
            dy = 0;
            dx = (screenWidth - previewWidth * ratio) * 0.5f;
        }else{
            // Otherwise the preview is scaled to the screen width and centered vertically; a
            // 1080x1920 screen gives ratio 1.5 and dy 0.
            ratio = screenWidth * 1.0f / previewWidth;
            dx = 0;
            dy = (screenHeight - previewHeight * ratio) * 0.5f;
        }

        Rect rect = new Rect();
        rect.set((int) (DEFAULT_FACE_RECT.left * ratio + dx), (int)(DEFAULT_FACE_RECT.top * ratio + dy), (int)(DEFAULT_FACE_RECT.right * ratio + dx), (int)(DEFAULT_FACE_RECT.bottom * ratio + dy));


        faceBgRect = new Rect();
        faceBgRect.set(rect);
        faceBgArea = faceBgRect.width()*faceBgRect.height();

        WLogger.d("FaceView", "dx="+dx);
        WLogger.d("FaceView", "dy="+dy);
        WLogger.d("FaceView", "screenWidth="+screenWidth);
        WLogger.d("FaceView", "screenHeight="+screenHeight);
        WLogger.d("FaceView", "mFaceBgRect="+faceBgRect.toString());
        WLogger.d("FaceView", "mFaceBgArea="+faceBgArea);
    }

    public Rect getFaceBgRect(){
        return faceBgRect;
    }


    //绘制
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A null from setFaces lands here and skips drawing the capture region too.
        if(faceRect == null) {
            WLogger.e("FaceView", "rect is null");
            return;
        }

        //RectF
        canvas.drawRect(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom, faceRectPaint);

        //进行抓取的区域
        canvas.drawRect(faceBgRect.left,faceBgRect.top,faceBgRect.right,faceBgRect.bottom,faceBgPaint);
    }

    public void setFaces(RectF rectF) {
        this.faceRect = rectF;
        invalidate();
    }

}
