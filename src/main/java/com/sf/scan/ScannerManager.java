/*
 * Connects camera preview frames to barcode decoding and reports accepted results.
 * handlePreviewFrameData tags each frame with the display rotation and the current crop rectangle
 * and passes it to a DecodeDispatcher. checkResult rejects empty arrays and ones refused by the
 * ResultChecker, and completeDecodeResult beeps, vibrates and forwards the result to the
 * ScannerView callback. calculateCropRect works in camera preview coordinates and needs the camera
 * open and setPreviewSize called first.
 */
package com.sf.scan;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import com.ixletra.core.AbstractManager;
import com.sf.camera.CameraManager;
import com.sf.utils.DisplayUtils;
import com.sf.utils.Logger;

/**
 * 描述:<br>负责预览数据的解析
 */
public final class ScannerManager extends AbstractManager<String[]> {
    private static final String TAG = ScannerManager.class.getSimpleName();

    private ResultChecker resultChecker;

    private ScannerView.ScanResultCallback resultCallback;
    private ScannerView.CropCallback cropCallback;

    private DecodeDispatcher decodeDispatcher;

    // 裁切区域
    private Rect cropRect;
    /**
     * View size from setPreviewSize; 0 until then, which makes calculateCropRect return without a
     * result.
     */
    private int previewWidth;
    private int previewHeight;

    public ScannerManager(Context context, CameraManager cameraManager) {
        super(context, cameraManager);
        decodeDispatcher = new DecodeDispatcher(this);
    }

    /**
     * 计算截取区域
     *
     * @param area 预览窗口区域
     */
    private void calculateCropRect(Rect area) {
        // camera没有初始化直接忽略
        if (!camera.isOpen()) {
            Logger.w(TAG, "camera not initialized, crop rect calculate failed");
            return;
        }

        // preview 未初始化直接忽略
        if (previewWidth == 0 || previewHeight == 0) {
            Logger.w(TAG, "preview view haven't initialized, crop rect calculate failed");
            return;
        }

        // 计算裁剪区域
        Camera.Size size = camera.getPreviewSize2();
        int rotation = DisplayUtils.getDisplayRotation(context);
        // 默认相机预览高宽需要调转，旋转90或270时不调转
        int cameraPreviewWidth = size.height;
        int cameraPreviewHeight = size.width;
        if (rotation == 90 || rotation == 270) {
            cameraPreviewWidth = size.width;
            cameraPreviewHeight = size.height;
        }
        int x = area.left * cameraPreviewWidth / this.previewWidth;
        int y = area.top * cameraPreviewHeight / this.previewHeight;
        int width = cameraPreviewWidth * area.width() / previewWidth;
        int height = cameraPreviewHeight * area.height() / previewHeight;
        cropRect = new Rect(x, y, x + width, y + height);
    }

    /**
     * 解析
     *
     * @param data
     * @param width
     * @param height
     * @param rotation
     */
    private void decodeFrame(byte[] data, int width, int height, int rotation) {
        // 异步解析
        decodeDispatcher.submitFrame(data, width, height, rotation, cropRect);
    }

    /**
     * 当预览尺寸发生变化时，<br>
     * 需要此方法来配置解析区域
     *
     * @param width  内容宽度
     * @param height 内容高度
     */
    /*default*/
    void setPreviewSize(int width, int height) {
        this.previewWidth = width;
        this.previewHeight = height;

        // 回调重新获取裁切区域
        Rect cropRect = null;
        if (cropCallback != null) {
            // The area is fetched from the callback each time, so a rect given earlier to
            // setCropArea is replaced here; with no callback, or a null answer, the whole view is
            // used.
            cropRect = cropCallback.onCropRect();
        }
        // 默认取整个预览区域
        if (cropRect == null) {
            cropRect = new Rect(0, 0, width, height);
        }
        calculateCropRect(cropRect);
    }

    /*default*/ void setCropCallback(ScannerView.CropCallback cropCallback) {
        this.cropCallback = cropCallback;
    }

    /*default*/ void setScanResultCallback(ScannerView.ScanResultCallback callback) {
        this.resultCallback = callback;
    }

    @Override
    public boolean checkResult(String[] strResult) {
        // The checker is consulted only for a non-null, non-empty array; with no checker, any such
        // array passes.
        boolean resultOk = strResult != null && strResult.length > 0;
        boolean checkResult = true;
        if (resultOk && resultChecker != null) {
            checkResult = resultChecker.check(strResult);
        }
        return resultOk && checkResult;
    }

    @Override
    public void completeDecodeResult(String[] strResult) {
        // bee sound
        if (beepPlayer != null && beepEnabled) {
            beepPlayer.play(1);
        }
        // vibrator
        if (vibrator != null && vibratorEnabled) {
            // A repeat index of -1 plays the vibration pattern once; both kinds of feedback happen
            // before the result callback.
            vibrator.vibrate(vibratePattern, -1);
        }

        if (resultCallback != null) {
            resultCallback.handleResult(strResult);
        }
    }

    public void enableExactMode() {
        decodeDispatcher.enableExact();
    }

    @Override
    public void handlePreviewFrameData(byte[] data, int width, int height) {
        // The rotation is read for every frame, so turning the display takes effect from the next
        // frame.
        int rotation = DisplayUtils.getDisplayRotation(context);
        decodeFrame(data, width, height, rotation);
    }

    @Override
    public void release() {
        super.release();
        if (decodeDispatcher != null) {
            // Queued frames already submitted still finish after the base release.
            decodeDispatcher.shutdown();
        }
        decodeDispatcher = null;
    }

    /**
     * 设置解析区域
     *
     * @param left   左边界
     * @param top    上边界
     * @param right  右边界
     * @param bottom 下边界
     */
    public void setCropArea(int left, int top, int right, int bottom) {
        Rect rect = new Rect(left, top, right, bottom);
        setCropArea(rect);
    }

    /**
     * 设置裁切区域
     *
     * @param rect 裁切区域
     */
    public void setCropArea(Rect rect) {
        if (rect == null) {
            throw new IllegalArgumentException("cropArea can't be null");
        } else {
            // The rect has no effect if the camera is closed or setPreviewSize has not run yet.
            calculateCropRect(rect);
        }
    }

    public void setResultChecker(ResultChecker resultChecker) {
        this.resultChecker = resultChecker;
    }

    public interface ResultChecker {
        boolean check(String[] result);
    }
}
