/*
 * Keeps the screen on and bright with a wake lock taken in acquireWakeLock. It also posts a
 * main-thread task that releases the lock after timeoutMs if releaseWakeLock has not already done
 * so. The lock lives in a static field, so all instances share it, and each acquire replaces the
 * reference to the previous lock.
 */
package com.webank.wbcloudfaceverify2.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.lang.ref.WeakReference;

/**
 * @Description: WakeLock工具类
 *
 */

public class WakeLockHelper {

    private int timeoutMs = 1 * 60 * 1000;
    private PowerManager powerManager;

    public Handler handler = new Handler(Looper.getMainLooper());

    private static PowerManager.WakeLock wakeLock;

    public WakeLockHelper(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        if (powerManager != null) {
            powerManager = null;
        }
    }

    public void acquireWakeLock(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {

            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "cameraFace");
            wakeLock.acquire();

            handler.postDelayed(new WakeLockReleaser(), timeoutMs);
        }
    }

    private static class WakeLockReleaser implements Runnable {
        WeakReference<PowerManager.WakeLock> wakeLockRef;

        WakeLockReleaser() {
            // Captures the lock current at posting time, so a later acquire does not change which
            // lock this task releases.
            wakeLockRef = new WeakReference<>(wakeLock);
        }

        @Override
        public void run() {
            if (wakeLockRef.get() != null && wakeLockRef.get().isHeld()) {
                wakeLockRef.get().release();
            }
        }
    }
}
