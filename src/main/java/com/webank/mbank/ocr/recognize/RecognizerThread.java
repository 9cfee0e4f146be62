package com.webank.mbank.ocr.recognize;

import android.os.Handler;
import android.os.Looper;

import com.webank.mbank.ocr.ui.CaptureActivity;

import java.util.concurrent.CountDownLatch;

/**
 * {@link DecodeHandler}
 * activity: 为了更新UI
 */
final class RecognizerThread extends Thread {
    private final CaptureActivity activity;
    private final CountDownLatch readyLatch;//当到达一个状态后，再做如下操作
    private Handler handler;

    /**
     * Constructor sets up all the initial bits.
     *
     * @param activity       UI thread
     */
    RecognizerThread(CaptureActivity activity) {
        this.activity = activity;
        // prevent the onResume() method in the main(UI) thread could get Handler incorrectly.
        this.readyLatch = new CountDownLatch(1);
    }

    /**
     * Blocks until run() has created the handler. If interrupted, the wait ends early and the
     * handler may still be null.
     */
    Handler getHandler() {
        try {
            /*
            1. 门闩的作用就是进行线程合并，当前门闩数(readyLatch)为1，则await以后的操作必须等待countDown后才能执行。
               (await()是一个阻塞方法，需要抛出InterruptedException异常进行处理，所以需要try-catch)
            2. 当countDown后，门闩数减一。
            */
            readyLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare(); //为本线程也创建一个消息循环
        // 注意此handler已绑定本线程的消息循环(为上面Looper.prepare()所创建)。
        handler = new DecodeHandler(activity);
        // Counted down only after the handler is assigned, so a released getHandler() never sees
        // null.
        readyLatch.countDown();//门闩数减1
        Looper.loop();//循环消息循环
    }
}
