/*
 * Manages one android.hardware.Camera: it opens the camera with retries, then sets preview size,
 * flash, zoom, focus mode and display orientation, and starts, stops and releases preview. A
 * typical order is startPreviewTexture or startPreviewHolder to open the camera and attach a
 * surface, then configureAndStart, and release at the end. The camera field is shared with
 * AutoFocusManager through getCamera. The previewing flag stops repeated start or stop calls from
 * reaching the camera twice.
 */
package com.sf.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import com.sf.utils.CameraConfigUtils;
import com.sf.utils.DisplayUtils;

import java.io.IOException;

/**
 * @Desc 相机类
 */
public class CameraManager{

    private Camera camera;
    /**
     * True between startPreview and the matching stopPreview, so calling either method twice in a
     * row has no effect the second time.
     */
    private boolean previewing;
    private FocusMode focusMode;
    private Context context;

    /**
     * Milliseconds between periodic focus passes, 2000 by default. AutoFocusManager reads it
     * before every retry, so a change takes effect on the next cycle.
     */
    private long autoFocusInterval;
    private AutoFocusManager autoFocusManager;
    /**
     * Only stored here; it reaches the camera when requestOneShotPreview is called.
     */
    private Camera.PreviewCallback previewCallback;

    public CameraManager(Context context) {
        this.focusMode = FocusMode.FOCUS_MODE_CONTINUOUS; // 默认连续聚焦
        this.autoFocusInterval = 2000L;
        this.context = context.getApplicationContext();
    }

    // 查找预览分辨率 与手机屏幕分辨率匹配的预览分辨率
    protected Camera.Size findBestPreviewSize(Camera.Parameters params, int previewWidth, int previewHeight) {
        return CameraConfigUtils.getBestPreviewSize(params, previewWidth, previewHeight);
    }

    /**
     * 获取聚焦模式
     * @return 连续聚焦或自动聚焦
     */
    public FocusMode getFocusMode2(){
        return this.focusMode;
    }

    /**
     * 摄像机参数设置
     * @param width 手机宽度
     * @param height 手机高度
     */
    public void configureCamera(int width, int height) {
        // Does nothing when no camera is open, so one of the start methods must run first.
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            // 查找预览尺寸
            Camera.Size bestSize = findBestPreviewSize(params, width, height);
            // Preview size before any change, kept so the device-specific branch below can fall
            // back to it.
            Camera.Size resource = params.getPreviewSize();
            params.setPreviewSize(bestSize.width, bestSize.height);
            // 华为测试
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.MODEL.equalsIgnoreCase("PE-TL10")) {
                try{
                    camera.setParameters(params);
                }catch(Exception e){
                    e.printStackTrace();
                    params.setPreviewSize(resource.width, resource.height);
                }
            }
            CameraConfigUtils.setFlashOff(params);
            CameraConfigUtils.setZoom(params);
            if (this.focusMode == FocusMode.FOCUS_MODE_CONTINUOUS)//连续聚焦
            {
                CameraConfigUtils.setContinuousFocus(params);
            }else if (this.focusMode == FocusMode.FOCUS_MODE_PERIOD)//自动聚焦
            {
                CameraConfigUtils.setAutoFocus(params);
            }
            // All the settings above are sent in this one call; until here they exist only in
            // params.
            camera.setParameters(params);
            //查找显示方向
            int rotation = DisplayUtils.getDisplayRotation(context);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // Adding 360 keeps the left side non-negative, so the remainder stays in 0..359. For
            // example, a sensor orientation of 90 with rotation 90 gives (90+360-90)%360 = 0, and
            // with rotation 0 it gives 90.
            int orientation = (info.orientation + 360 - rotation) % 360;
            //设置预览角度
            camera.setDisplayOrientation(orientation);
        }
    }

    /**
     * 设置自动聚焦间隔
     * @param interval 自动聚焦间隔时间(ms)
     */
    public void setAutoFocusInterval(long interval){
        this.autoFocusInterval = interval;
    }

    /**
     * 设置预览视图
     * @param surfaceTexture SurfaceTexture
     */
    public void setPreviewTexture(SurfaceTexture surfaceTexture){
        if (this.camera != null)
        {
            try{
                this.camera.setPreviewTexture(surfaceTexture);
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 预览回调函数
     * @param callback 回调函数
     */
    public void setPreviewCallback(Camera.PreviewCallback callback){
        this.previewCallback = callback;
    }

    /**
     * 预览显示
     * @param holder SurfaceHolder
     */
    public void setPreviewDisplay(SurfaceHolder holder){
        if (this.camera != null)
        {
            try{
                this.camera.setPreviewDisplay(holder);
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置聚焦模式
     * @param mode 聚焦模式 连续或自动
     */
    public void setFocusMode(FocusMode mode){
        this.focusMode = mode;
    }

    /**
     * Package-private so AutoFocusManager can read the interval before each retry.
     */
    long getAutoFocusInterval() {
        return autoFocusInterval;
    }

    /**
     * 配置并开始
     * @param width 屏幕宽度
     * @param height 屏幕高度
     */
    public void configureAndStart(int width, int height){
        // Parameters are applied before preview restarts, then one frame is requested for
        // previewCallback. The periodic focus loop starts only in FOCUS_MODE_PERIOD.
        this.configureCamera(width, height);
        this.restartPreview();
        this.requestOneShotPreview();
        if(getFocusMode2() == FocusMode.FOCUS_MODE_PERIOD) {
            this.startAutoFocus();
        }
    }

    /**
     * 开启预览窗口
     * @param texture SurfaceTexture
     */
    public void startPreviewTexture(SurfaceTexture texture){
        // Throws only after openCamera has used all its attempts; on success the surface is
        // attached, but preview is not started.
        boolean isOpen = this.openCamera();
        if(!isOpen) {
            throw new RuntimeException("打开相机失败");
        }
        this.setPreviewTexture(texture);
    }

    /**
     * 开始预览窗口
     * @param holder SurfaceHolder
     */
    public void startPreviewHolder(SurfaceHolder holder){
        boolean isOpen = this.openCamera();
        if(!isOpen) {
            throw new RuntimeException("打开相机失败");
        }
        this.setPreviewDisplay(holder);
    }

    Camera getCamera() {
        return camera;
    }

    public void startAutoFocus(){
        if (this.camera != null) {
            String currentFocusMode = this.camera.getParameters().getFocusMode();
            // Checks the mode the camera reports rather than the requested FocusMode, so the loop
            // starts only when the camera is really in auto or macro mode.
            if (currentFocusMode != null && (currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                    currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
                // Reused while it exists; stopAutoFocus sets it to null, so the next start gets a
                // fresh instance with a new worker thread.
                if (autoFocusManager == null){
                    autoFocusManager = new AutoFocusManager(this);
                }
                autoFocusManager.requestAutoFocus();
            }
        }
    }

    public void stopAutoFocus(){
        if(autoFocusManager != null) {
            autoFocusManager.cancelAutoFocus();
            autoFocusManager = null;
        }
    }
    /**
     * 获取相机当前预览尺寸
     * @return Size
     */
    public Camera.Size getPreviewSize2(){
        if(this.camera != null) {
            // Throws instead of returning null when no camera is open.
            return this.camera.getParameters().getPreviewSize();
        }else {
            throw new RuntimeException("camera not initialized");
        }
    }
    /**
     * 打开摄像机
     */
    public boolean openCamera(){
        // Any camera already held is released before opening again, so repeated calls do not hold
        // two handles.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // Up to three attempts with a 500 ms sleep after each failure, so a call that never
        // succeeds blocks the caller for about 1.5 s.
        for (int i = 0; i < 3; i++) {
            try{
                camera = Camera.open();
                if (camera != null) {
                    // Reading the parameters checks that the opened camera is usable; if this
                    // throws, the handle is released and the attempt counts as a failure.
                    camera.getParameters();
                }
            }catch (Exception e){
                e.printStackTrace();
                if (camera != null) {
                    camera.release();
                }
                camera = null;
            }
            if(camera != null) {
                return true;
            }
            try{
                Thread.sleep(500);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * 摄像机是否打开
     */
    public boolean isOpen(){
        return (camera != null);
    }
    /**
     * 关闭摄像机
     */
    public void close(){
        if (camera != null) {
            CameraCloseHook.onClose();
            // Preview stops before release; the field is then nulled so isOpen and every other
            // method treat the camera as closed.
            this.stopPreview();
            camera.release();
            camera = null;
        }
        autoFocusManager = null;
    }
    /**
     * 开始预览
     */
    public void startPreview(){
        if(camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }
    /**
     * 预览停止
     */
    public void stopPreview(){
        if(camera != null &&  previewing){
            // The frame callback is cleared before preview stops, so no more frames are delivered.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }
    /**
     * 重新预览
     */
    public void restartPreview(){
        stopPreview();
        startPreview();
    }
    /**
     * 获取预览
     */
    public void requestOneShotPreview(){
        if (this.camera != null){
            // Delivers at most one frame to previewCallback; call again for each further frame.
            this.camera.setOneShotPreviewCallback(previewCallback);
        }
    }
    /**
     * 设置闪光灯
     */
    public void setFlashTorch(){
        if(this.camera != null) {
            // Reads the full parameter set and writes it back, so only the flash mode changes;
            // each flash method does nothing when no camera is open.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }
    /**
     * 设置闪光灯自动模式
     */
    public void setFlashAuto(){
        if(this.camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            camera.setParameters(parameters);
        }
    }
    /**
     * 关闭闪光灯
     */
    public void setFlashOff(){
        if(this.camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }
    /**
     * 释放资源
     */
    public void release(){
        // The focus loop is cancelled while the camera still exists. Preview and the callback are
        // then cleared before close releases the camera.
        stopAutoFocus();
        stopPreview();
        setPreviewCallback(null);
        close();
    }
}
