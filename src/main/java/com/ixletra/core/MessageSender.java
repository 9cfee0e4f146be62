/*
 * Wraps a WeakHandler on the main looper and posts two codes to it: 1 carries a decode result to
 * processResult, and 2 requests the next preview after a delay.
 */
package com.ixletra.core;

import android.content.Context;
import android.os.Handler;

/**
 * 向主线程发送解码结果和下一帧预览请求
 */
public class MessageSender<T> {
    private WeakHandler manager;

    public MessageSender(Context context, AbstractManager manager) {
        this.manager = new WeakHandler(context.getMainLooper(), manager);
    }

    public Handler getHandler() {
        return manager;
    }

    public void sendNextPreviewDelayed(long focusPeriod) {
        // 2: 请求下一帧预览
        manager.sendEmptyMessageDelayed(2, focusPeriod);
    }

    public void sendDecodeResult(T data) {
        // 1: 解码结果
        manager.sendMessage(manager.obtainMessage(1, data));
    }
}
