/*
 * Runs a greeter device initialization request through NetManager as an asynchronous load. It
 * hands the detail map given at construction to the request and passes the result or the network
 * error straight to the loader callback. Each load makes a fresh random tag and records it in
 * mTag, and cancelAsync cancels all requests under the tag of the latest load.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BGreeterDeviceWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.Map;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Request to initialize the greeter device loader
 */
public class RequestGreeterDeviceInitLoader extends BaseAsyncLoader<BGreeterDeviceWrapper>
{
    /**
     * Null until loadAsync first runs; after that it holds the tag of the most recent load.
     */
    private String					mTag;
    private Map<String, Object> 	mDetail;

    public RequestGreeterDeviceInitLoader(Context context, Map<String, Object> detail)
    {
        super(context);
        mDetail = detail;
    }

    @Override
    protected void cancelAsync()
    {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean b, final AsyncCallback callback)
    {
        // A new random tag per load keeps this load's requests apart from any other's, so
        // cancelling by it targets this loader's latest request.
        String tag = UUID.randomUUID().toString();
        mTag = tag;

        NetManager.getInstance().makeGreeterDeviceInitializeRequest(getContext(), tag, mDetail, new NetManager.OnNetCallback<BGreeterDeviceWrapper>()
        {
            @Override
            public void onRequest()
            {

            }

            @Override
            public void onSuccess(BGreeterDeviceWrapper result)
            {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(NetManager.NetError error)
            {
                callback.onFailure(error);
            }
        });

    }

    @Override
    protected void onReleaseData(BGreeterDeviceWrapper bGreeterDeviceWrapper)
    {
        // do nothing
    }
}
