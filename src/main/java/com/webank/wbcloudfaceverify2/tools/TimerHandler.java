/*
 * Drives CountdownTimer. Each message locks the timer and stops if it was cancelled. Otherwise it
 * finishes, waits out a final partial interval, or ticks and schedules the next tick.
 */
package com.webank.wbcloudfaceverify2.tools;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

class TimerHandler extends Handler {
    final CountdownTimer timer;
    TimerHandler(CountdownTimer timer){
        this.timer = timer;
    }
    @Override
    public void handleMessage(Message msg) {

        synchronized (timer) {
            if (timer.cancelled) {
                return;
            }

            final long millisLeft = timer.finishTime - SystemClock.elapsedRealtime();

            if (millisLeft <= 0) {
                timer.onFinish();
            } else if (millisLeft < timer.countDownInterval) {
                sendMessageDelayed(obtainMessage(1), millisLeft);
            } else {
                long lastTickStart = SystemClock.elapsedRealtime();
                timer.onTick(millisLeft);

                // Subtracts the time spent in onTick and skips whole missed intervals. With an
                // interval of 1000 and an onTick that takes 2300 ms, delay goes -1300, then -300,
                // then 700.
                long delay = lastTickStart + timer.countDownInterval - SystemClock.elapsedRealtime();
                while (delay < 0) delay += timer.countDownInterval;

                sendMessageDelayed(obtainMessage(1), delay);
            }
        }
    }
}
