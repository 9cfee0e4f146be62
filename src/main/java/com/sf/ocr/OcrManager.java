/*
 * Bridges camera preview frames to OCR decoding and delivers the results. Each preview frame goes,
 * with the current display rotation, to an OcrFrameDecoder built with this manager. showResult
 * draws boxes on the OcrView while it is still alive. completeDecodeResult gives optional beep and
 * vibration feedback before passing the result to the callback set through setResultCallback.
 * release tears down both the decoder and the callback.
 */
package com.sf.ocr;

import android.content.Context;

import com.ixletra.core.AbstractManager;
import com.sf.camera.CameraManager;
import com.sf.utils.DisplayUtils;

import java.lang.ref.WeakReference;

public final class OcrManager extends AbstractManager<SimpleOcrResult> {

    private OcrFrameDecoder frameProcessor;
    /**
     * Weak so this manager does not keep the view alive; drawing is skipped once the view is
     * collected.
     */
    private WeakReference<OcrView> mOcrViewReference;

    /**
     * Interface definition for callbacks to be invoked when the Ocr is complete.
     */
    private OcrView.OcrResultCallback resultCallback;

    public OcrManager(Context context, CameraManager cameraManager, OcrView ocrView) {
        super(context, cameraManager);
        frameProcessor = new OcrFrameDecoder(this);
        mOcrViewReference = new WeakReference<OcrView>(ocrView);
    }

    @Override
    public boolean checkResult(SimpleOcrResult result) {
        return result != null;
    }

    @Override
    public void completeDecodeResult(SimpleOcrResult result) {
        if (beepPlayer != null && this.beepEnabled) {
            beepPlayer.play(1);
        }
        if (vibrator != null && this.vibratorEnabled) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(vibratePattern, -1);
        }

        if (this.resultCallback != null) {
            this.resultCallback.handleResult(result);
        }
    }

    @Override
    public void handlePreviewFrameData(byte[] data, int width, int height) {
        // Must run only before release(), which nulls the decoder this path uses.
        processFrame(data, width, height, DisplayUtils.getDisplayRotation(this.context));
    }

    private void processFrame(byte[] data, int width, int height, int currentOrientation) {
        frameProcessor.decodeFrame(data, width, height, currentOrientation);
    }

    void setResultCallback(OcrView.OcrResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    void showResult(int[] frame, boolean success, int previewFrameWidth, int previewFrameHeight) {
        OcrView ocrView = mOcrViewReference.get();
        if (ocrView != null) {
            ocrView.drawBoxes(frame, success, previewFrameWidth, previewFrameHeight);
        }
    }

    /**
     * Releases the manager and shuts down the frame decoder.
     */
    @Override
    public void release() {
        super.release();
        // With the callback cleared, a later completeDecodeResult still beeps or vibrates but
        // forwards nothing.
        this.resultCallback = null;
        if (this.frameProcessor != null) {
            this.frameProcessor.shutdown();
            this.frameProcessor = null;
        }
    }

}
