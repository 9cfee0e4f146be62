/*
 * Sets camera preview sizes, flash, zoom and focus on a Parameters object. Each setter first
 * checks the camera's supported list and leaves the value unchanged when the mode is not offered.
 * The changes only take effect once the caller passes the parameters to the camera.
 */
package com.sf.utils;

import android.hardware.Camera;

import java.util.List;

/**
 * 相机参数选择
 */
public class CameraConfigUtils {

    /**
     * The supported preview size whose shape is closest to the view's (width and height are
     * compared long side to long side, since the preview is landscape), then closest in area.
     * Without a list of supported sizes the current preview size is kept.
     */
    public static Camera.Size getBestPreviewSize(Camera.Parameters params, int width, int height) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // A zero or negative view size also falls back, since no ratio can be formed from it.
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) {
            return params.getPreviewSize();
        }
        // Long side over short side, so 1080x1920 and 1920x1080 both give 1.778.
        double viewRatio = (double) Math.max(width, height) / Math.min(width, height);
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        long bestAreaDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) Math.max(size.width, size.height)
                    / Math.min(size.width, size.height) - viewRatio);
            // Areas are multiplied as long so large sizes cannot overflow int.
            long areaDiff = Math.abs((long) size.width * size.height - (long) width * height);
            // Ratios within 0.01 count as a tie and are settled by area. For a 1080x1920 view,
            // 1280x720 and 1920x1080 both match the ratio, and 1920x1080 wins with an area
            // difference of 0.
            if (ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && areaDiff < bestAreaDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            }
        }
        // Never null here, because the first size always beats the Double.MAX_VALUE start.
        return best;
    }

    /**
     * The largest supported preview size, for OCR pictures.
     */
    public static Camera.Size findLargePreviewSize(Camera.Parameters params, int width, int height) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return params.getPreviewSize();
        }
        Camera.Size largest = sizes.get(0);
        for (Camera.Size size : sizes) {
            // On equal areas the earlier size in the list is kept.
            if ((long) size.width * size.height > (long) largest.width * largest.height) {
                largest = size;
            }
        }
        return largest;
    }

    public static void setFlashOff(Camera.Parameters params) {
        List<String> modes = params.getSupportedFlashModes();
        // Flash is set only when off is listed, keeping the parameters within what the camera
        // reports.
        if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * Starts without zoom.
     */
    public static void setZoom(Camera.Parameters params) {
        if (params.isZoomSupported()) {
            params.setZoom(0);
        }
    }

    public static void setContinuousFocus(Camera.Parameters params) {
        List<String> modes = params.getSupportedFocusModes();
        if (modes == null) {
            return;
        }
        // Continuous-picture is preferred over continuous-video; without either, focus falls back
        // to auto or macro.
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            setAutoFocus(params);
        }
    }

    /**
     * Auto, else macro: the modes CameraManager.startAutoFocus refocuses periodically.
     */
    public static void setAutoFocus(Camera.Parameters params) {
        List<String> modes = params.getSupportedFocusModes();
        if (modes == null) {
            return;
        }
        // When neither auto nor macro is listed, the focus mode is left as it was.
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        }
    }
}
