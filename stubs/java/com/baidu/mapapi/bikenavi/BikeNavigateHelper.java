/*
 * Stand-in for the Baidu bikenavi SDK's BikeNavigateHelper. The native engine is absent: the
 * engine reports that it initialised, a route is planned when both ends are given, and the
 * navigation view is a plain MapView that gives no guidance and speaks no prompts. Callbacks
 * come on the main thread, as from the SDK.
 */
package com.baidu.mapapi.bikenavi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.bikenavi.adapter.IBEngineInitListener;
import com.baidu.mapapi.bikenavi.adapter.IBRouteGuidanceListener;
import com.baidu.mapapi.bikenavi.adapter.IBRoutePlanListener;
import com.baidu.mapapi.bikenavi.adapter.IBTTSPlayer;
import com.baidu.mapapi.bikenavi.model.BikeRoutePlanError;
import com.baidu.mapapi.bikenavi.params.BikeNaviLaunchParam;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.walknavi.b_2;

public class BikeNavigateHelper {

    private static final BikeNavigateHelper INSTANCE = new BikeNavigateHelper();

    private volatile boolean engineReady;
    private volatile boolean routePlanned;

    public static BikeNavigateHelper getInstance() {
        return INSTANCE;
    }

    public void initNaviEngine(Activity activity, final IBEngineInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            engineReady = true;
            listener.engineInitSuccess();
        });
    }

    public void routePlanWithParams(final BikeNaviLaunchParam param, final IBRoutePlanListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onRoutePlanStart();
            routePlanned = engineReady && param.getStartPt() != null && param.getEndPt() != null;
            if (routePlanned) {
                listener.onRoutePlanSuccess();
            } else {
                listener.onRoutePlanFail(BikeRoutePlanError.PARSE_FAIL);
            }
        });
    }

    public View onCreate(Activity activity) {
        MapView view = new MapView(activity);
        b_2.a().B().a(view);
        return view;
    }

    /** Starts only after a planned route, on the view made by onCreate. */
    public boolean startBikeNavi(Activity activity) {
        return routePlanned && b_2.a().B().a() != null;
    }

    public void setTTsPlayer(IBTTSPlayer player) {
    }

    public void setRouteGuidanceListener(Activity activity, IBRouteGuidanceListener listener) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
        routePlanned = false;
        b_2.a().B().a(null);
    }
}
