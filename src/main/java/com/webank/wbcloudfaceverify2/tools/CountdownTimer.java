package com.webank.wbcloudfaceverify2.tools;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * @Description: 计时工具类
 *
 */

public abstract class CountdownTimer {

    final private long millisInFuture;
    final long countDownInterval;
    /**
     * Absolute deadline on the elapsedRealtime clock, set by start(). The handler derives the
     * remaining time from it on each message, so slow ticks do not add up to drift.
     */
    long finishTime;
    boolean cancelled = false;
    /**
     * A no-argument Handler binds to the constructing thread's looper, so onTick and onFinish run
     * on that thread.
     */
    private Handler handler = new TimerHandler(this);

    /***
     * @param millisInFuture 计时全长
     * @param countDownInterval 计时间隔
     */
    public CountdownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /**
     * Sets the flag as well as dropping queued messages, because the handler checks the flag under
     * the same lock.
     */
    public final synchronized void cancel() {
        cancelled = true;
        handler.removeMessages(1);
    }

    /**
     * Restarting resets the deadline from now. A length of zero or less calls onFinish at once and
     * never ticks.
     */
    public final synchronized CountdownTimer start() {
        cancelled = false;
        if (millisInFuture <= 0) {
            onFinish();
        } else {
            finishTime = SystemClock.elapsedRealtime() + millisInFuture;
            Message msg = handler.obtainMessage(1);
            handler.sendMessage(msg);
        }
        return this;
    }

    /**
     * Callback fired on regular interval. 操作
     *
     * @param millisUntilFinished
     *            The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up. 倒计时结束
     */
    public abstract void onFinish();


}
