package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class ReplaceUserAttrsLoader extends BaseAsyncLoader<BDriverWrapper> {

    private ODriver mODriver;
    private String mTag;

    /**
     * The ODriver is held by reference and sent as it stands when loading starts.
     */
    public ReplaceUserAttrsLoader(Context context, ODriver oDriver) {
        super(context);
        mODriver = oDriver;
    }

    @Override
    protected void onReleaseData(BDriverWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
        String tag = UUID.randomUUID().toString();

        NetManager.getInstance().makeReplaceUserAttrsRequest(getContext(), tag, mODriver, new NetManager.OnNetCallback<BDriverWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BDriverWrapper result) {
                // Checking the callback for null means a missing callback drops the result instead
                // of throwing.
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

        // mTag is updated only after the request call has returned.
        mTag = tag;
    }
}
