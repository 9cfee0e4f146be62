/*
 * Runs a scan loop over camera preview frames, with subclasses supplying handlePreviewFrameData,
 * checkResult and completeDecodeResult. A decoded value goes to handleDecodeResult, which posts it
 * through MessageSender to the main looper. WeakHandler then calls processResult, which completes
 * a valid result and schedules the next preview request after scanDelayTime ms, or after 0 ms if
 * the result fails checkResult. The same handler carries flashlight retries that poll every 30 ms
 * until the camera opens. Beep and vibration are flags plus a player, and release cancels pending
 * flash retries and frees the player.
 */
package com.ixletra.core;

import android.content.Context;
import android.os.Vibrator;

import com.sf.camera.CameraManager;
import com.sf.camera.FocusMode;
import com.sf.utils.BeepHelper;

public abstract class AbstractManager<T> {

    protected CameraManager camera;
    protected MessageSender messageSender;
    /**
     * 用于控制声音播放
     */
    protected BeepHelper.BeepPlayer beepPlayer;
    /**
     * 当前是否使用Beep提示音
     */
    protected boolean beepEnabled;
    /**
     * 当前是否使用震动提示
     */
    protected boolean vibratorEnabled;
    protected Context context;
    protected Vibrator vibrator;

    /**
     * Read as an Android Vibrator pattern, the values alternate off and on durations in
     * milliseconds: start at once, buzz 30, pause 5, buzz 30.
     */
    protected final long[] vibratePattern = new long[]{0, 30, 5, 30};

    /**
     * The pending flashlight retries are kept in fields so a later call or release can remove them
     * from the handler.
     */
    private Runnable autoFlashTask;
    private OpenFlashlightTask openFlashlightTask;

    /**
     * 扫描一次成功后的延迟时间，默认100ms
     */
    protected long scanDelayTime = 100;

    public AbstractManager(Context context, CameraManager camera) {
        // Keeps the application context rather than the caller's, so the handler and beep player
        // are tied to the application.
        this.context = context.getApplicationContext();
        this.camera = camera;
        // Runs after camera and context are set, and creates the MessageSender whose handler every
        // later call uses.
        init();
    }

    private void init() {
        messageSender = new MessageSender(context, this);
        if (beepEnabled) {
            beepPlayer = BeepHelper.newBeepPlayer(context);
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * 延迟请求下一帧预览
     *
     * @param focusPeriod 单位 ms
     */
    private void scheduleFocus(long focusPeriod) {
        messageSender.sendNextPreviewDelayed(focusPeriod);
    }

    private long getScanDelayTime() {
        return scanDelayTime;
    }

    public abstract void handlePreviewFrameData(byte[] data, int width, int height);

    /**
     * 完成解码后的工作，包括生成结果
     *
     * @param result 解码结果
     */
    public abstract void completeDecodeResult(T result);

    /**
     * 检查解析出的数据 是否为正确数据
     */
    public abstract boolean checkResult(T result);

    /**
     * 启用beep，默认不启用
     */
    public final void enableBeep(boolean enableBeep) {
        // Acts only on a change, so enabling twice keeps one player and disabling releases it once
        // and nulls it.
        if (enableBeep != this.beepEnabled) {
            this.beepEnabled = enableBeep;
            if (enableBeep) {
                if (this.beepPlayer == null) {
                    beepPlayer = BeepHelper.newBeepPlayer(context);
                }
            } else {
                if (this.beepPlayer != null) {
                    this.beepPlayer.release();
                    this.beepPlayer = null;
                }
            }
        }
    }

    /**
     * 启用震动提示，默认不启用
     */
    public final void enableVibrator(boolean enableVibrator) {
        if (enableVibrator != this.vibratorEnabled) {
            this.vibratorEnabled = enableVibrator;
        }
    }

    /**
     * 解析的数据通知解码管理器
     */
    public final void handleDecodeResult(T data) {
        // Posts rather than calls, so processResult runs later on the main thread, not on the
        // decoding thread.
        messageSender.sendDecodeResult(data);
    }

    /**
     * flashlight
     */
    public final void autoFlashlight() {
        if (camera.isOpen()) {
            camera.setFlashAuto();
        } else {
            // Waiting for camera to open. If still cannot query, wait for 30 ms
            messageSender.getHandler().removeCallbacks(autoFlashTask);
            autoFlashTask = new Runnable() {
                @Override
                public void run() {
                    AbstractManager.this.autoFlashlight();
                }
            };
            messageSender.getHandler().postDelayed(autoFlashTask, 30);
        }
    }

    /**
     * 关闭手电
     */

    public final void offFlashlight() {
        // When the camera is closed this does nothing and schedules no retry.
        if (camera.isOpen()) {
            camera.setFlashOff();
        }
    }

    /**
     * 开启手电
     */

    public final void openFlashlight() {
        if (camera.isOpen()) {
            camera.setFlashTorch();
        } else {
            // Waiting for camera to open. If still cannot query, wait for 30 ms
            messageSender.getHandler().removeCallbacks(openFlashlightTask);
            // The task re-posts itself, so this field keeps pointing at the posted instance and
            // release can remove it.
            openFlashlightTask = new OpenFlashlightTask(camera, messageSender);
            messageSender.getHandler().postDelayed(openFlashlightTask, 30);
        }
    }

    /**
     * Example: a valid result with scanDelayTime 100 requests the next preview 100 ms later, while
     * an invalid one requests it at once.
     */
    void processResult(T result) {
        long focusPeriod = 0;
        if (checkResult(result)) {
            completeDecodeResult(result);
            focusPeriod = getScanDelayTime();
        }
        scheduleFocus(focusPeriod);
    }

    public void release() {
        // Callbacks are removed before the fields are nulled, because removing by a null reference
        // would match none of them.
        messageSender.getHandler().removeCallbacks(autoFlashTask);
        messageSender.getHandler().removeCallbacks(openFlashlightTask);
        autoFlashTask = null;
        openFlashlightTask = null;
        if (this.beepPlayer != null) {
            this.beepPlayer.release();
            this.beepPlayer = null;
        }
    }

    public final void requestNextPreview() {
        //请求下一帧 酌情使用
        camera.requestOneShotPreview();
    }

    public final void setFocusMode(FocusMode focusMode) {
        camera.setFocusMode(focusMode);
    }

    /**
     * 当前的对焦周期，单位毫秒
     *
     * @param focusPeriod 毫秒
     */
    public final void setFocusPeriod(long focusPeriod) {
        // Zero or negative throws, unlike setScanDelayTime, which ignores negatives.
        if (focusPeriod <= 0)
            throw new IllegalArgumentException("focusPeriod 必须大于0");
        camera.setAutoFocusInterval(focusPeriod);
    }

    /**
     * 扫描成功后到请求下一帧的延迟时间
     *
     * @param scanDelayTime 毫秒，0 立刻发送下次扫描指令，负值被忽略
     */
    public final void setScanDelayTime(long scanDelayTime) {
        // Zero is accepted and makes processResult request the next preview immediately.
        if (scanDelayTime >= 0) {
            this.scanDelayTime = scanDelayTime;
        }
    }

    /**
     * Static, so the posted task holds only the camera and the message sender.
     */
    private static class OpenFlashlightTask implements Runnable {
        private CameraManager camera;
        private MessageSender messageSender;

        OpenFlashlightTask(CameraManager camera, MessageSender messageSender) {
            this.camera = camera;
            this.messageSender = messageSender;
        }

        @Override
        public void run() {
            if (camera.isOpen()) {
                camera.setFlashTorch();
            } else {
                // Retries every 30 ms with no limit until the camera reports open.
                messageSender.getHandler().postDelayed(this, 30);
            }
        }
    }
}
