/*
 * Dispatches the main-looper messages from MessageSender to an AbstractManager that is held only
 * weakly, so once the manager is collected its messages are dropped. Code 2 requests a preview
 * frame, and code 1 passes the object to processResult.
 */
package com.ixletra.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

    private WeakReference<AbstractManager> managerRef;

    public WeakHandler(Looper looper, AbstractManager manager) {
        super(looper);
        managerRef = new WeakReference<>(manager);
    }

    @Override
    public void handleMessage(Message msg) {
        AbstractManager manager = managerRef.get();
        if (manager == null)
            return;
        switch (msg.what) {
            case 2: {
                manager.requestNextPreview();
                break;
            }
            case 1: {
                manager.processResult(msg.obj);
                break;
            }
        }
    }
}
