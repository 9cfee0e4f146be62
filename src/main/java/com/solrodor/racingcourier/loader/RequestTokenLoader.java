/*
 * Sends a token request through NetManager as an asynchronous load, using the grant type, device
 * uuid, mobile number, verification code and old token given at construction. The same request
 * goes out on every load under a fresh random tag kept in mTag, and cancelAsync cancels by that
 * tag. Results and errors reach the loader callback unchanged.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.OToken;
import com.solrodor.racingcourier.json.wrapper.BLoginInfoWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Request the token info loader
 */
public class RequestTokenLoader extends BaseAsyncLoader<BLoginInfoWrapper>
{
    private String			mTag;
    private String			mMobile;
    private String			mVeriCode;
    private String          mOldToken;
    private OToken.GrantType mGrantType;
    private String          mDeviceUuid;

    /**
     * The loader checks none of these values, so any of them, null included, is passed to
     * NetManager exactly as given.
     */
    public RequestTokenLoader(Context context, final String deviceUuid, String mobile, String veriCode, String oldToken, OToken.GrantType grantType)
    {
        super(context);
        mMobile = mobile;
        mVeriCode = veriCode;
        mOldToken = oldToken;
        mGrantType = grantType;
        mDeviceUuid = deviceUuid;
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

        // The two nulls fill the slots between the device uuid and the mobile number in
        // NetManager's argument list; this loader never sets them.
        NetManager.getInstance().makeTokenRequest(getContext(), tag, mGrantType, mDeviceUuid, null, null, mMobile, mVeriCode, mOldToken, new NetManager.OnNetCallback<BLoginInfoWrapper>()
        {
            @Override
            public void onRequest()
            {

            }

            @Override
            public void onSuccess(BLoginInfoWrapper result)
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
    protected void onReleaseData(BLoginInfoWrapper bLoginInfoWrapper)
    {
        // do nothing
    }
}
