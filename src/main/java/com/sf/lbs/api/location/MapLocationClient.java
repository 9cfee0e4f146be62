/*
 * A process-wide singleton client that picks one location provider from a short code, passes
 * options and start, stop and destroy calls to it, and sends each fix to every registered
 * listener. getInstance builds the client once from the application context. Later calls return
 * that same client whatever code they pass, until onDestroy clears it. Each provider gets its own
 * ListenerDispatcher, whose callback walks a copy of the listener list under lock. startLocation
 * writes the SDK version code and key into the option's extras bundle before it starts the
 * provider.
 */
package com.sf.lbs.api.location;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sf.lbs.api.config.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位接口管理类
 */

public class MapLocationClient {
    /**
     * Set by getInstance and cleared by onDestroy, and both lock MapLocationClient.class, since
     * getInstance is static synchronized.
     */
    private static MapLocationClient instance = null;
    /**
     * Guards listeners during registration, removal and dispatch.
     */
    private Object lock = new Object();
    // 定位提供者
    private BaseLocationProvider provider;
    private Context context;
    // 定位接收器列表
    private List<MapLocationListener> listeners = new ArrayList<MapLocationListener>();
    private MapLocationClientOption option;
    // 定位启动状态
    private Boolean started = false;
    // 定位销毁状态
    private Boolean destroyed = false;
    /**
     * Starts empty. startLocation logs an error while it is empty but still starts, and both
     * setKey and startLocation copy it into the option extras under "k".
     */
    private String key = "";

    // 构造，按标识选择定位提供者
    protected MapLocationClient(Context context, String captial) {
        // 获取上下文
        this.context = context;
        destroyed = false;
        started = false;
        // Codes are compared case-insensitively, and any code that matches none of the branches
        // falls back to DefaultLocationProvider. getInstance replaces a null or empty code with
        // "ex", so the code here is never null when the client is built from there.
        if (captial.equalsIgnoreCase("bd"))   // bd :  Baidu
            provider = new BaiduLocator(context, new ListenerDispatcher());
        else if (captial.equalsIgnoreCase("yy"))  // yy :  Baidu Track
            provider = new BaiduTraceLocator(context, new ListenerDispatcher());
        else if (captial.equalsIgnoreCase("tx"))   // tx :  Tencent
            provider = new TencentLocationProvider(context, new ListenerDispatcher());
        else if (captial.equalsIgnoreCase("ex"))  // ex :  Hybrid
            provider = new HybridLocator(context, new ListenerDispatcher());
        else if (captial.equalsIgnoreCase("gd"))  // gd :  Amap
            provider = new AMapLocator(context, new ListenerDispatcher());
        else if (captial.equalsIgnoreCase("ex2"))  // ex2 :  Ex2
            provider = new Ex2LocationProvider(context, new ListenerDispatcher());
        else
            provider = new DefaultLocationProvider(context, new ListenerDispatcher());
    }

    /**
     * 获取是否启动定位
     * @return boolean
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Only the first call's code counts: getInstance(ctx, "bd") followed by getInstance(ctx, "tx")
     * returns the client built for "bd" both times. The client keeps the application context, not
     * the one passed in.
     */
    public static synchronized MapLocationClient getInstance(Context context, String captial) {
        if (TextUtils.isEmpty(captial))
            captial = "ex";

        if (instance == null)
            instance = new MapLocationClient(context.getApplicationContext(), captial);

        return instance;
    }

    /**
     * 设置定位参数
     * @param option 定位参数类 见{@link MapLocationClientOption}
     */
    public void setLocationOption(MapLocationClientOption option) {
        this.option = option;
        // Set the option before startLocation, which writes the version and key into the extras
        // only when an option is present.
        provider.setOption(this.option);
    }

    /**
     * 获取定位参数
     * @return MapLocationClientOption 
     * @see MapLocationClientOption
     */
    public MapLocationClientOption getLocationOption() {
        return this.option;
    }

    /**
     * 停止服务后，需要在activity的onDestory()中调用。
     */
    public void onDestroy() {
        // The destroyed flag turns repeat calls into no-ops. The shared instance is cleared only
        // while it still points at this client, so a newer client created after it is kept.
        if (!destroyed) {
            provider.destroy();
            destroyed = true;
            started = false;
            synchronized (MapLocationClient.class) {
                if (instance == this)
                    instance = null;
            }
        }
    }

    /**
     * 注册定位侦听
     * @param listener 见{@link MapLocationListener} 
     */
    public void addLocationListener(MapLocationListener listener) {
        if (listener != null) {
            synchronized (lock) {
                // A listener that is already registered is not added again, so it gets one
                // callback per fix.
                if (!listeners.contains(listener))
                    listeners.add(listener);
            }
        }
    }

    /**
     * 取消监听指定的定位
     * @param listener 需要取消注册的定位
     */
    public void unRegisterLocationListener(MapLocationListener listener) {
        if (listener != null) {
            synchronized (lock) {
                // Removing a listener that was never registered has no effect.
                listeners.remove(listener);
            }
        }
    }

    /**
     * 开始定位, 若定位已经启动，该方法不会有响应。若要重启定位，请先调用stop()再调用start()。
     */
    public synchronized void startLocation() {
        if (this.key == null || this.key.isEmpty()) {
            Log.e("MapLocationClient", "key is empty");
            this.key = "";
        }
        // 获取api版本号
        String version = Config.getInstance(context).getSdkVerCode();
        // Version and key are rewritten on every call, even when the provider is already running.
        if (option != null) {
            // 将版本号附加到定位参数tag当中
            option.getExtrasPara().putString("v", version);
            // 添加定位key
            option.getExtrasPara().putString("k", key);
        }
        // started is changed only inside methods synchronized on this client, and stopLocation is
        // one of them, so a second start without a stop in between does nothing.
        if (!started) {
            provider.start();
            started = true;
        }
    }

    /**
     * 若定位已经停止，该方法不会有响应。
     * 注意: 仅可以调用stop停止定位。在activity的onDestory中调用onDestory来释放定位资源。
     */
    public synchronized void stopLocation() {
        // Stopping leaves provider resources in place, and only onDestroy releases them.
        if (started) {
            provider.stop();
            started = false;
        }
    }

    /**
     * 获取最新一次定位
     * @return 见{@link MapLocation}
     * @see  #setLocationOption(MapLocationClientOption)
     * @see  #startLocation()
     */
    public MapLocation getLatestLocation() {
        // Delegates straight to the provider, with no check on started or destroyed state.
        return provider.getLatestLocation();
    }

    /**
     * 从服务器获取最后一次上传的位置
     */
    public MapLocation getLatestPosition() {
        // The timeout comes from the option, so setLocationOption must be called first. The
        // request runs on the calling thread, and the result is null when the reply cannot be
        // parsed.
        int timeOut = (int) option.getHttpTimeOut();

        return NetLocator.requestLastPosition(context, timeOut);
    }

    /**
     * 设置定位秘钥
     * @param key 秘钥
     */
    public void setKey(String key)
    {
        this.key = key;

        // If no option is set yet, the key is written later, when startLocation runs with an
        // option.
        if (this.option != null) {
            this.option.getExtrasPara().putString("k", this.key);
        }
    }

    /**
     * 获取定位秘钥
     * @return key
     */
    public String getKey()
    {
        return this.key;
    }

    /**
     * 获取定位SDK版本
     * @return String
     */
    public String getVersion() {
        // Returns the version name, while startLocation attaches the version code.
        String version = Config.getInstance(context).getSdkVerName();
        return version;
    }

    // 定位回调，分发给已注册的监听器
    private final class ListenerDispatcher implements NetLocator.LocatCallback {
        private MapLocationClient owner = null;

        private ListenerDispatcher() {
            this.owner = MapLocationClient.this;
        }

        @Override
        public final void callback(MapLocation location) {
            // The lock is re-entrant, so a listener can unregister itself from inside
            // onLocationChanged on the same thread. Because the loop walks a copy, that change
            // causes no ConcurrentModificationException. Other threads that add or remove
            // listeners wait until dispatch ends.
            synchronized (owner.lock) {
                if (owner.listeners != null) {
                    for (MapLocationListener listener : new ArrayList<MapLocationListener>(owner.listeners)) {
                        try {
                            // Every listener receives the same MapLocation object, and an
                            // exception from one is logged without skipping the others.
                            listener.onLocationChanged(location);
                        } catch (Exception ex) {
                            Log.e("MapLocationClient", "listener error", ex);
                        }

                    }
                }
            }
        }
    }
}
