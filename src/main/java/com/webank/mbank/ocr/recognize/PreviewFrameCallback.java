/*
 * Hands camera preview frames to the recognizer thread one at a time. setTarget arms the callback
 * with a Handler and a message code. The next onPreviewFrame packs the resolution width and height
 * as arg1 and arg2, and the raw frame bytes as obj, into a single message. It sends that message
 * and then clears the handler. Later frames are only timed and logged until setTarget is called
 * again.
 */
package com.webank.mbank.ocr.recognize;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.webank.normal.tools.WLogger;

final class PreviewFrameCallback implements Camera.PreviewCallback {

    private final PreviewSource previewSource;
    private Handler handler;
    private int messageWhat;
    private static final String TAG = PreviewFrameCallback.class.getSimpleName();

    PreviewFrameCallback(PreviewSource previewSource) {
        this.previewSource = previewSource;
    }

    void setTarget(Handler handler, int messageWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    /**
     * Zero means no frame has been seen yet, which skips the interval log on the first frame.
     */
    long previousFrameTime = 0;
    private long currentFrameTime;

    /**
     * message: 保存了previewSource.getCameraResolution()的值和相机数据data
     * handler: 将消息发给识别线程的handler，发送一次后即清空
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        //打印执行时间，知道扫码速率
        currentFrameTime = System.currentTimeMillis();
        if (previousFrameTime != 0) {
            WLogger.d("ocrdev", "前一帧数据的抛出到下一帧数据的抛出耗时" + (currentFrameTime - previousFrameTime));
        }
        previousFrameTime = currentFrameTime;
        Point cameraResolution = this.previewSource.getCameraResolution();
        Handler thePreviewHandler = this.handler;
        if (thePreviewHandler != null) {
            WLogger.i(TAG, "x =" + cameraResolution.x + " y =" + cameraResolution.y);
            Message message = thePreviewHandler.obtainMessage(messageWhat, cameraResolution.x,
                    cameraResolution.y, data);
            message.sendToTarget();//发送消息，将相机数据传给recognizer线程
            this.handler = null;
        }
    }
}
