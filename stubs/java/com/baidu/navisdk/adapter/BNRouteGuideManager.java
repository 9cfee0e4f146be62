/*
 * Stand-in for the Baidu navigation SDK's BNRouteGuideManager: the route guide is a plain, empty
 * view; leaving it with back ends the guidance and tells the listener.
 */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

public class BNRouteGuideManager {

    public interface OnNavigationListener {
        void onNaviGuideEnd();

        void notifyOtherAction(int actionType, int arg1, int arg2, Object obj);
    }

    private static final BNRouteGuideManager INSTANCE = new BNRouteGuideManager();

    private OnNavigationListener listener;

    public static BNRouteGuideManager getInstance() {
        return INSTANCE;
    }

    public View onCreate(Activity activity, OnNavigationListener listener) {
        this.listener = listener;
        return new FrameLayout(activity);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        listener = null;
    }

    public void onBackPressed(boolean showQuitDialog) {
        OnNavigationListener l = listener;
        listener = null;
        if (l != null) {
            l.onNaviGuideEnd();
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
    }
}
