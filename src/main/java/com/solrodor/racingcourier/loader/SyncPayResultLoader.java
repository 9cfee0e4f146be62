/*
 * Asks NetManager to sync the pay result of the trip given at construction, as an asynchronous
 * load whose result or error is handed unchanged to the loader callback. Each load makes a fresh
 * random tag. That tag is written to mTag only after the request has been handed off, and
 * cancelAsync cancels by whatever tag mTag holds at that moment.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BPayResultWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Loader to sync the pay result
 */
public class SyncPayResultLoader extends BaseAsyncLoader<BPayResultWrapper>
{
    private String mTag;
    private String mTripUuid;

    public SyncPayResultLoader(Context context, String tripuuid)
    {
        super(context);
        mTripUuid = tripuuid;
    }

    @Override
    protected void cancelAsync()
    {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean b, final AsyncCallback callback)
    {
        String tag = UUID.randomUUID().toString();
        NetManager.getInstance().makeSyncPayResultRequest(getContext(), tag, mTripUuid, new NetManager.OnNetCallback<BPayResultWrapper>()
        {
            @Override
            public void onSuccess(BPayResultWrapper result)
            {
                callback.onSuccess(result);
            }

            @Override
            public void onRequest()
            {

            }

            @Override
            public void onFail(NetManager.NetError error)
            {
                callback.onFailure(error);
            }
        });

        // Until this assignment cancelAsync would still use the previous load's tag, or null on
        // the first load.
        mTag = tag;
    }

    @Override
    protected void onReleaseData(BPayResultWrapper bPayResultWrapper)
    {
        // do nothing
    }
}
