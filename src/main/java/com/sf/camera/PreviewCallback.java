package com.sf.camera;

import android.hardware.Camera;

import com.ixletra.core.AbstractManager;

/**
 * 预览帧回调: hands each one-shot preview frame, with the current preview size, to the manager.
 */
public class PreviewCallback implements Camera.PreviewCallback {

    private AbstractManager<?> manager;

    public PreviewCallback(AbstractManager<?> manager) {
        this.manager = manager;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        manager.handlePreviewFrameData(data, size.width, size.height);
    }
}
