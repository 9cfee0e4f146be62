/*
 * Fetches the constants data through NetManager and passes the returned wrapper or error to the
 * loader callback. loadAsync stores a fresh tag before the request is made, so cancelAsync can
 * cancel the request from its start.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BConstantsWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class ConstantsLoader extends BaseAsyncLoader<BConstantsWrapper> {

    private String mTag;

    public ConstantsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReleaseData(final BConstantsWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        // The tag is random for each load; mTag is set first and then passed to the request, so
        // both hold the same value.
        String tag = UUID.randomUUID().toString();
        mTag = tag;
        NetManager.getInstance().makeConstantsRequest(getContext(), mTag, new NetManager.OnNetCallback<BConstantsWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BConstantsWrapper result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(NetManager.NetError error) {
                callback.onFailure(error);
            }
        });
    }
}
