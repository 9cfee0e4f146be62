/*
 * Asks NetManager to resend an SMS for the trip given at construction, as an asynchronous load
 * whose result or error goes straight to the loader callback. Each load makes a fresh random tag.
 * Here the tag is stored in mTag only after the request has been handed to NetManager, and
 * cancelAsync cancels by whatever tag mTag holds.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BSmsMessageWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Resend the drop off sms loader
 */
public class ResendDropOffSmsLoader extends BaseAsyncLoader<BSmsMessageWrapper>
{
    private String mTag;
    private String mTripUuid;

    public ResendDropOffSmsLoader(Context context, String tripuuid)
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
        NetManager.getInstance().makeResendSMSRequest(getContext(), tag, mTripUuid, new NetManager.OnNetCallback<BSmsMessageWrapper>()
        {
            @Override
            public void onSuccess(BSmsMessageWrapper result)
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

        // Before this line mTag still holds the previous load's tag, or null on the first load.
        mTag = tag;
    }

    @Override
    protected void onReleaseData(BSmsMessageWrapper bSmsMessageWrapper)
    {
        // do nothing
    }
}
