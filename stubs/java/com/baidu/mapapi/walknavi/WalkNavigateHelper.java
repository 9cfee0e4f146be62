/*
 * Stand-in for the Baidu walknavi SDK's WalkNavigateHelper. The native engine is absent: the
 * engine reports that it initialised, a route is planned when both ends are given, and the
 * navigation view is a plain MapView that gives no guidance and speaks no prompts. Callbacks
 * come on the main thread, as from the SDK; quit() reports the exit to the status listener.
 */
package com.baidu.mapapi.walknavi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.walknavi.adapter.IWEngineInitListener;
import com.baidu.mapapi.walknavi.adapter.IWNaviStatusListener;
import com.baidu.mapapi.walknavi.adapter.IWRouteGuidanceListener;
import com.baidu.mapapi.walknavi.adapter.IWRoutePlanListener;
import com.baidu.mapapi.walknavi.adapter.IWTTSPlayer;
import com.baidu.mapapi.walknavi.model.WalkRoutePlanError;
import com.baidu.mapapi.walknavi.params.WalkNaviLaunchParam;
import com.baidu.platform.comapi.walknavi.WalkNaviModeSwitchListener;
import com.baidu.platform.comapi.walknavi.b_2;
import com.baidu.platform.comapi.wnplatform.a_2;

public class WalkNavigateHelper {

    private static final WalkNavigateHelper INSTANCE = new WalkNavigateHelper();

    private volatile boolean engineReady;
    private volatile boolean routePlanned;
    private IWNaviStatusListener statusListener;

    public static WalkNavigateHelper getInstance() {
        return INSTANCE;
    }

    public void initNaviEngine(Activity activity, final IWEngineInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            engineReady = true;
            listener.engineInitSuccess();
        });
    }

    public void routePlanWithParams(final WalkNaviLaunchParam param, final IWRoutePlanListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onRoutePlanStart();
            routePlanned = engineReady && param.getStartPt() != null && param.getEndPt() != null;
            if (routePlanned) {
                listener.onRoutePlanSuccess();
            } else {
                listener.onRoutePlanFail(WalkRoutePlanError.PARSE_FAIL);
            }
        });
    }

    public View onCreate(Activity activity) {
        MapView view = new MapView(activity);
        b_2.a().B().a(view);
        return view;
    }

    /** Starts only after a planned route, on the view made by onCreate. */
    public boolean startWalkNavi(Activity activity) {
        return routePlanned && b_2.a().B().a() != null;
    }

    public void setWalkNaviStatusListener(IWNaviStatusListener listener) {
        this.statusListener = listener;
    }

    public void switchWalkNaviMode(Activity activity, int mode, WalkNaviModeSwitchListener listener) {
        a_2.a().a(mode);
    }

    public void setTTsPlayer(IWTTSPlayer player) {
    }

    public void setRouteGuidanceListener(Activity activity, IWRouteGuidanceListener listener) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
        routePlanned = false;
        b_2.a().B().a(null);
        IWNaviStatusListener listener = statusListener;
        statusListener = null;
        if (listener != null) {
            listener.onNaviExit();
        }
    }
}
