/*
 * Stand-in for the TinkerPatch SDK's TinkerPatch (com.tinkerpatch.sdk): the client of a hot-patch
 * server the app polls. There is no patch server here, so a fetch never finds a patch or a config
 * and no callback fires; every chain method returns the same instance.
 */
package com.tinkerpatch.sdk;

import com.tencent.tinker.loader.app.ApplicationLike;
import com.tinkerpatch.sdk.server.callback.ConfigRequestCallback;
import com.tinkerpatch.sdk.server.callback.RollbackCallBack;
import com.tinkerpatch.sdk.tinker.callback.ResultCallBack;

public class TinkerPatch {
    private static final TinkerPatch INSTANCE = new TinkerPatch();

    private TinkerPatch() {
    }

    public static TinkerPatch init(ApplicationLike like) {
        return INSTANCE;
    }

    public static TinkerPatch with() {
        return INSTANCE;
    }

    public TinkerPatch reflectPatchLibrary() {
        return this;
    }

    public TinkerPatch setPatchRollbackOnScreenOff(boolean rollback) {
        return this;
    }

    public TinkerPatch setPatchRollBackCallback(RollbackCallBack callback) {
        return this;
    }

    public TinkerPatch setPatchRestartOnSrceenOff(boolean restart) {
        return this;
    }

    public TinkerPatch setFetchPatchIntervalByHours(int hours) {
        return this;
    }

    public TinkerPatch fetchDynamicConfig(ConfigRequestCallback callback, boolean immediately) {
        return this;
    }

    public TinkerPatch setFetchDynamicConfigIntervalByHours(int hours) {
        return this;
    }

    public TinkerPatch setPatchResultCallback(ResultCallBack callback) {
        return this;
    }

    public TinkerPatch fetchPatchUpdateAndPollWithInterval() {
        return this;
    }

    public TinkerPatch fetchPatchUpdate(boolean immediately) {
        return this;
    }

    public TinkerPatch setPatchCondition(String key, String value) {
        return this;
    }
}
