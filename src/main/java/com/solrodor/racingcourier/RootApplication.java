/*
 * Sets up process-wide services when the app starts. These are logging levels, crash reporting
 * tagged with a channel built from a stored server setting, a local crash handler, the
 * customer-service chat client, push messaging, and hot-patch fetching with periodic polling.
 * onCreate stores a static reference to the running instance so other code can reach it through
 * getInstance. The instance also holds shared dispatch state, a dispatching flag and a task id,
 * which any caller may read or change. The current location is not kept here but fetched on demand
 * through a content URI.
 */
package com.solrodor.racingcourier;

import android.content.Context;
import android.net.Uri;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.hyphenate.chat.ChatClient;
import com.solrodor.racingcourier.manager.EaseSDKManager;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.utility.GpsBean;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.loader.app.ApplicationLike;
import com.tinkerpatch.sdk.TinkerPatch;
import com.tinkerpatch.sdk.loader.TinkerPatchApplicationLike;
import com.tinkerpatch.sdk.server.callback.ConfigRequestCallback;
import com.tinkerpatch.sdk.server.callback.RollbackCallBack;
import com.tinkerpatch.sdk.tinker.callback.ResultCallBack;

import java.util.HashMap;
import java.util.logging.Level;

import xcoding.commons.util.LogManager;
import xcoding.commons.util.ObjectProvider;
import xcoding.commons.util.jlog.JLog;

public class RootApplication extends MultiDexApplication {
    public static final Class<RootApplication> LOG_TAG = RootApplication.class;

    /**
     * Shared dispatch flag; it starts false and changes only through setDispatching.
     */
    private boolean mIsDispatching = false;
    /**
     * Starts at -1 and keeps that value until setTaskId stores another.
     */
    private int mTaskId = -1;

    /**
     * Returns null until onCreate has run, because mInstance is assigned only there.
     */
    public static RootApplication getInstance() {
        return mInstance;
    }

    private static RootApplication mInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the crash, chat, push and patch setup below.
        mInstance = this;
        LogManager.LOGGING_LEVEL = 2;
        LogManager.ENABLED_JLOG = true;
        JLog.init(this);
        JLog.setLevel(Level.WARNING);
        JLog.setConsoleLogEnabled(false);

        // Bugly
        LogManager.ENABLED_BUGLY_LOG = true;
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        // The channel joins a fixed prefix with the stored server setting, so a stored value X
        // gives the channel default_X.
        strategy.setAppChannel("default_" + SPManager.getInstance().getServerSignAutoMatch());
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true, strategy);

        LogManager.logI(LOG_TAG, "RootApplication initializing");

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        ChatClient.Options options = new ChatClient.Options();
        // 修改为自己的AppKey即可
        options.setAppkey("YOUR_HYPHENATE_APP_KEY");
        // open customer service function
        options.setTenantId("YOUR_TENANT_ID");

        // The UI provider and event listener are registered only when chat initialisation reports
        // success; on failure they are skipped and startup continues.
        if (ChatClient.getInstance().init(this, options)) {
            // set Provider
            EaseSDKManager.initEaseUIProvider(this);
            EaseSDKManager.registerEventListener();
        }

        JPushInterface.setDebugMode(true);

        JPushInterface.init(this);

        ApplicationLike tinkerApplicationLike = TinkerPatchApplicationLike.getTinkerPatchApplicationLike();

        // Configures hot-patching so that the screen turning off triggers neither rollback nor
        // restart. Rollbacks and patch results are only logged, and patches and dynamic config are
        // both requested in the background every 3 hours.
        TinkerPatch.init(tinkerApplicationLike)
                .reflectPatchLibrary()
                .setPatchRollbackOnScreenOff(false)
                .setPatchRollBackCallback(new RollbackCallBack() {
                    @Override
                    public void onPatchRollback() {
                        LogManager.logW(LOG_TAG, "----patch roolback");
                    }
                })
                .setPatchRestartOnSrceenOff(false)
                // 设置定时自动后台请求补丁(可选)
                .setFetchPatchIntervalByHours(3)
                .fetchDynamicConfig(new ConfigRequestCallback() {
                    @Override
                    public void onSuccess(HashMap<String, String> configMap) {
                        LogManager.logW(LOG_TAG, "----get config success: " + JsonManager.createJsonString(configMap));
                    }

                    @Override
                    public void onFail(Exception e) {
                        LogManager.logW(LOG_TAG, e);
                    }
                }, false)
                .setFetchDynamicConfigIntervalByHours(3)
                // 设置patch文件合成结果的监听(可选)
                .setPatchResultCallback(new ResultCallBack() {
                    @Override
                    public void onPatchResult(PatchResult patchResult) {
                        LogManager.logW(LOG_TAG, "----get patch result: " + patchResult.toString());

                    }
                });
        // 打开自动请求更新补丁
        TinkerPatch.with().fetchPatchUpdateAndPollWithInterval();

        LogManager.logI(LOG_TAG, "RootApplication initialized");
    }

    @Override
    public void onTerminate() {
        LogManager.logI(LOG_TAG, "RootApplication onTerminate()");

        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files during attachBaseContext, which runs before onCreate
        // needs any classes outside the main dex.
        MultiDex.install(this);
    }

    public GpsBean getCurrentLocation() {
        // Queries the location content provider and casts whatever object it returns to GpsBean,
        // so a provider result of another type would throw ClassCastException.
        return (GpsBean) ObjectProvider.execute(this, Uri.parse("content://com.solrodor.racingcourier.LOCATION_PROVIDER"), null);
    }

    public boolean isDispatching() {
        return mIsDispatching;
    }

    public void setDispatching(boolean isDispatching) {
        this.mIsDispatching = isDispatching;
    }

    public int getTaskId() {
        return mTaskId;
    }

    public void setTaskId(int mTaskId) {
        this.mTaskId = mTaskId;
    }
}
