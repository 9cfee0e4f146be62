/*
 * Fetches dispatch configuration through NetManager and passes the returned wrapper or network
 * error to the loader callback. loadAsync sets a fresh tag before the request is made, and
 * cancelAsync cancels by that tag.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BDispatchConfigWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetDispatchConfigLoader extends BaseAsyncLoader<BDispatchConfigWrapper> {

    private String mTag;

    public GetDispatchConfigLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReleaseData(final BDispatchConfigWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        // Each load makes a new random tag and stores it before sending, so a cancel during the
        // request matches it.
        String tag = UUID.randomUUID().toString();
        mTag = tag;
        NetManager.getInstance().makeGetDispatchConfigRequest(getContext(), tag, new NetManager.OnNetCallback<BDispatchConfigWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BDispatchConfigWrapper result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(NetManager.NetError error) {
                callback.onFailure(error);
            }
        });
    }

}
