package com.webank.mbank.ocr.recognize;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.webank.mbank.ocr.R;
import com.webank.mbank.ocr.ui.CaptureActivity;

import java.io.IOException;
import java.util.List;

/**
 * The capture screen's camera and its recognizer thread. Frames go to the recognizer one at a
 * time: each requestFrame lets exactly one preview frame through.
 */
public class CameraHolder implements PreviewSource {
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    private final PreviewFrameCallback previewFrameCallback = new PreviewFrameCallback(this);
    private Camera camera;
    private Point cameraResolution;
    private RecognizerThread recognizerThread;

    /**
     * Opens the back camera with an NV21 preview of the largest size up to 1920x1080 and starts
     * the preview on the given surface.
     */
    public void openCamera(SurfaceHolder holder, int displayOrientation) throws IOException {
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("no back camera");
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int pixels = size.width * size.height;
                if (pixels <= MAX_PREVIEW_PIXELS && pixels > best.width * best.height) {
                    best = size;
                }
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(displayOrientation);
        camera.setPreviewDisplay(holder);
        cameraResolution = new Point(best.width, best.height);
        camera.startPreview();
    }

    /**
     * Starts the recognizer for the activity (which must already return this holder) and asks
     * for the first frame.
     */
    public void startRecognize(CaptureActivity activity) {
        recognizerThread = new RecognizerThread(activity);
        recognizerThread.start();
        requestFrame();
    }

    public void requestFrame() {
        if (camera != null && recognizerThread != null) {
            previewFrameCallback.setTarget(recognizerThread.getHandler(), R.id.decode);
            camera.setOneShotPreviewCallback(previewFrameCallback);
        }
    }

    /**
     * Stops the recognizer's looper and releases the camera.
     */
    public void close() {
        if (recognizerThread != null) {
            Handler handler = recognizerThread.getHandler();
            Message.obtain(handler, R.id.quit).sendToTarget();
            recognizerThread = null;
        }
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    @Override
    public Point getCameraResolution() {
        return cameraResolution;
    }
}
