/*
 * Repeats autofocus on a CameraManager's camera. Each request starts one focus pass, and the focus
 * callback queues a retry task on a single background thread. That task waits the manager's
 * interval and then requests again, so passes repeat until cancelled. The volatile flags are
 * shared by the calling thread, the camera callback and the worker.
 */
package com.sf.camera;

import android.hardware.Camera;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Desc 摄像机自动对焦管理
 */
public class AutoFocusManager {

    /**
     * Never cleared once set, so a cancelled instance cannot focus again; CameraManager drops it
     * and creates a new one.
     */
    private volatile boolean stopped;
    private volatile boolean focusing;
    private CameraManager cameraManager;
    private ExecutorService executor;

    private Camera.AutoFocusCallback autoFocusCallback =  new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Cleared before the retry is queued, so the retry's requestAutoFocus is not blocked
            // by the in-progress guard.
            focusing = false;
            executor.execute(new AutoFocusRetryTask());
        }
    };

    public AutoFocusManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        executor = Executors.newSingleThreadExecutor();
    }

    public synchronized void requestAutoFocus() {
        // stopped 防止如果Activity 要销毁停止监听onAutoFocus()
        Camera camera = cameraManager.getCamera();
        if (camera != null && !focusing && !stopped) {
            focusing = true;
            camera.autoFocus(autoFocusCallback);
        }
    }

    public synchronized void cancelAutoFocus() {
        stopped = true;
        // Interrupts a retry that is sleeping; that retry's requestAutoFocus then does nothing
        // because stopped is already true.
        executor.shutdownNow();

        Camera camera = cameraManager.getCamera();
        if (camera != null) {
            try {
                camera.cancelAutoFocus();
            }catch (RuntimeException e){
                e.printStackTrace();
            }
            focusing = false;
        }
    }

    // 线程任务
    private class AutoFocusRetryTask implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(cameraManager.getAutoFocusInterval());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 重新对焦
            requestAutoFocus();
        }
    }
}
