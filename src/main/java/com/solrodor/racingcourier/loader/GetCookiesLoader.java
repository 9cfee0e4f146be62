/*
 * Requests cookie data with a POST that has no body, using the current driver's uuid in the path,
 * and passes the parsed reply or error to the loader callback. loadAsync stores a fresh tag before
 * sending, and cancelAsync cancels requests carrying it.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.wrapper.BCookiesWrapper;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.manager.util.RequestAction;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetCookiesLoader extends BaseAsyncLoader<BCookiesWrapper> {
    private String mTag;

    public GetCookiesLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReleaseData(final BCookiesWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        String newTag = UUID.randomUUID().toString();
        mTag = newTag;

        // The driver is read from StoreDataManager and its uuid is read directly, so a driver must
        // already be stored before this loader runs.
        String driverId = StoreDataManager.getInstance().getCurrentDriver().uuid;

        // The uuid replaces the %1$s placeholder in the path, and the reply is parsed as
        // BCookiesWrapper.
        NetManager.getInstance().makeGsonObjectRequest(getContext(), new RequestAction(mTag, AppConfig.ServiceConfig.getParameterizedServicePath("/devices/%1$s/cookie", driverId), RequestAction.RequestMethodType.POST), null, null, null, new NetManager.OnNetCallback<BCookiesWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BCookiesWrapper result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(NetManager.NetError error) {
                callback.onFailure(error);
            }
        }, BCookiesWrapper.class);
    }
}
