/*
 * Sends the given driver object as updated user information through NetManager and reports the
 * returned driver wrapper or error to the loader callback. loadAsync issues the request under a
 * fresh tag and then records the tag for cancelAsync. This is the only loader shown whose
 * callbacks check for a null loader callback before forwarding.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class CommitUserInfoLoader extends BaseAsyncLoader<BDriverWrapper>{
    private String mTag;
    private ODriver mODriver;

    public CommitUserInfoLoader(Context context, ODriver oDriver) {
        super(context);
        this.mODriver = oDriver;
    }

    @Override
    protected void onReleaseData(final BDriverWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        String tag = UUID.randomUUID().toString();

        NetManager.getInstance().makeCommitUserInfoRequest(getContext(), tag, mODriver, new NetManager.OnNetCallback<BDriverWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BDriverWrapper result) {
                // With a null callback the result is dropped instead of raising a
                // NullPointerException; the failure path below does the same.
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(NetManager.NetError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });

        mTag = tag;
    }
}
