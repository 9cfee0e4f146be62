/*
 * Sends a greeter login request for the driver given at construction through NetManager as an
 * asynchronous load, forwarding the parsed result or the network error unchanged to the loader
 * callback. Each loadAsync call stores a new random tag in mTag before sending, so cancelAsync can
 * cancel the requests of the latest load.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.wrapper.BGreeterWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Request Greeter Login info
 */
public class RequestGreeterLoginLoader extends BaseAsyncLoader<BGreeterWrapper>
{
    /**
     * Set by each loadAsync and null before the first load.
     */
    private String mTag;
    private ODriver mDriver;

    public RequestGreeterLoginLoader(Context context, ODriver driver)
    {
        super(context);
        mDriver = driver;
    }

    @Override
    protected void cancelAsync()
    {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    /**
     * The boolean argument is not read, so every load sends the same request.
     */
    @Override
    protected void loadAsync(boolean b, final AsyncCallback callback)
    {
        String tag = UUID.randomUUID().toString();
        mTag = tag;

        NetManager.getInstance().makeGreeterLoginRequest(getContext(), tag, mDriver, new NetManager.OnNetCallback<BGreeterWrapper>()
        {
            @Override
            public void onRequest()
            {

            }

            @Override
            public void onSuccess(BGreeterWrapper result)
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
    protected void onReleaseData(BGreeterWrapper bGreeterWrapper)
    {
        // do nothing
    }
}
