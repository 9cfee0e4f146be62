/*
 * Fetches the list of cities through NetManager and hands the returned city wrapper or error to
 * the loader callback. loadAsync starts the request under a new tag and records the tag
 * afterwards, and cancelAsync cancels requests carrying that tag.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BCityWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetCitiesLoader extends BaseAsyncLoader<BCityWrapper> {

    private String mTag;

    public GetCitiesLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReleaseData(final BCityWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        // The new tag goes to makeGetCityRequest and is copied into mTag only after that call
        // returns.
        String tag = UUID.randomUUID().toString();
        NetManager.getInstance().makeGetCityRequest(getContext(), tag, new NetManager.OnNetCallback<BCityWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BCityWrapper result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(NetManager.NetError error) {
                callback.onFailure(error);
            }
        });
        mTag = tag;
    }

}
