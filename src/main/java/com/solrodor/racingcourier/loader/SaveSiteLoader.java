/*
 * Saves a target site, described by the point of interest given at construction, through
 * NetManager as an asynchronous load. A new random tag per load is stored in mTag before the
 * request is made, so cancelAsync cancels the latest save. The result or the network error is
 * passed to the loader callback unchanged.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.OPOIInfo;
import com.solrodor.racingcourier.json.wrapper.BSaveSiteWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Save the target site
 */
public class SaveSiteLoader extends BaseAsyncLoader<BSaveSiteWrapper>
{
    private String mTag;
    /**
     * Handed to makeSaveTargetSiteRequest as is on every load; the loader itself neither copies
     * nor changes it.
     */
    private OPOIInfo mPOIInfo;

    public SaveSiteLoader(Context context, OPOIInfo poi)
    {
        super(context);
        mPOIInfo = poi;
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
        mTag = tag;

        NetManager.getInstance().makeSaveTargetSiteRequest(getContext(), tag, mPOIInfo, new NetManager.OnNetCallback<BSaveSiteWrapper>()
        {
            @Override
            public void onSuccess(BSaveSiteWrapper result)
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
    }

    /**
     * Nothing is released when the loader drops a result.
     */
    @Override
    protected void onReleaseData(BSaveSiteWrapper bSaveSiteWrapper)
    {
        // do nothing
    }
}
