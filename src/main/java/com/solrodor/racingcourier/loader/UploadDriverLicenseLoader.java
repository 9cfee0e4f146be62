/*
 * Uploads the driver licence byte array given at construction through NetManager as an
 * asynchronous load, and passes the BDriverWrapper result or the error to the loader callback
 * unchanged. Each load makes a new random tag, which is stored in mTag only after the request is
 * handed off. cancelAsync cancels all requests under mTag.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Upload the driver license pic loader
 */
public class UploadDriverLicenseLoader extends BaseAsyncLoader<BDriverWrapper>
{
    private String mTag;
    /**
     * Kept by reference, not copied, so writes the caller makes to the array reach the next
     * upload.
     */
    private byte[] mBytes;

    public UploadDriverLicenseLoader(Context context, byte[] bytes)
    {
        super(context);
        mBytes = bytes;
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
        NetManager.getInstance().makeUploadDriverLicenceRequest(getContext(), tag, mBytes, new NetManager.OnNetCallback<BDriverWrapper>()
        {
            @Override
            public void onSuccess(BDriverWrapper result)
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
        // Set after the call, so until here cancelAsync still targets the previous tag.
        mTag = tag;
    }

    @Override
    protected void onReleaseData(BDriverWrapper bDriverWrapper)
    {
        // do nothing
    }
}
