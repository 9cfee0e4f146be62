/*
 * Stand-in for the Baidu navigation SDK's BaiduNaviManager. The native engine is absent: init
 * reports on the main thread that the engine started and initialised. The stand-in has no key to
 * check, so it reports no auth result, and it plays no speech, so the TTS callbacks stay unused.
 */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BaiduNaviManager {

    public interface NaviInitListener {
        void onAuthResult(int status, String msg);

        void initStart();

        void initSuccess();

        void initFailed();
    }

    public interface RoutePlanListener {
        void onJumpToNavigator();

        void onRoutePlanFailed();
    }

    public interface TTSPlayMsgType {
        int PLAY_START_MSG = 1;
        int PLAY_END_MSG = 2;
    }

    private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();

    private static volatile boolean inited;

    public static BaiduNaviManager getInstance() {
        return INSTANCE;
    }

    public static boolean isNaviInited() {
        return inited;
    }

    /** ttsCallback and ttsStateListener stand for the SDK's TTS player callback and TTS listener. */
    public void init(Activity activity, String sdcardRootPath, String appFolderName,
            final NaviInitListener listener, Object ttsCallback, Handler ttsHandler, Object ttsStateListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.initStart();
            inited = true;
            listener.initSuccess();
        });
    }
}
