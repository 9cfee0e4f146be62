/*
 * Sends updated track numbers for a list of packages under one request uuid through NetManager as
 * an asynchronous load. The returned trip list or the network error is passed to the loader
 * callback unchanged. A fresh random tag is made per load and written to mTag only after the
 * request is handed off, and cancelAsync cancels by mTag.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.List;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Loader to update the track numbers
 */
public class UpdateTrackNumbersLoader extends BaseAsyncLoader<BTripListWrapper>
{
    private String              mTag;
    private String              mRequestUuid;
    /**
     * Kept by reference, so changes a caller makes to the list before a load are sent with that
     * load.
     */
    private List<OPackage>      mPackages;

    public UpdateTrackNumbersLoader(Context context, final String requestUuid, final List<OPackage> packages)
    {
        super(context);
        mRequestUuid = requestUuid;
        mPackages = packages;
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

        NetManager.getInstance().makeUpdateTrackNumbersRequest(getContext(), tag, mRequestUuid, mPackages, new NetManager.OnNetCallback<BTripListWrapper>()
        {
            @Override
            public void onSuccess(BTripListWrapper result)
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

        // Until this assignment cancelAsync still uses the previous load's tag, or null on the
        // first load.
        mTag = tag;
    }

    @Override
    protected void onReleaseData(BTripListWrapper bTripListWrapper)
    {
        // do nothing
    }
}
