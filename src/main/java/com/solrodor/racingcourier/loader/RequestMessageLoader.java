/*
 * Requests an SMS message for a user name and login type through NetManager as an asynchronous
 * load, and relays success or failure to the loader callback without changes. The tag for each
 * load is random and is saved in mTag before the request goes out, and cancelAsync cancels by that
 * tag.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.fragment.RegistrationFragment;
import com.solrodor.racingcourier.json.wrapper.BSmsMessageWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Request login or register message loader
 */
public class RequestMessageLoader extends BaseAsyncLoader<BSmsMessageWrapper>
{
    private String mTag;
    private String mUserName;
    /**
     * Passed unchanged to makeMessageRequest along with mUserName.
     */
    private RegistrationFragment.LoginType mLoginType;

    public RequestMessageLoader(Context context, String userName, RegistrationFragment.LoginType loginType)
    {
        super(context);
        mUserName = userName;
        mLoginType = loginType;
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

        NetManager.getInstance().makeMessageRequest(getContext(), tag, mUserName, mLoginType, new NetManager.OnNetCallback<BSmsMessageWrapper>()
        {
            // No work is done when the request starts.
            @Override
            public void onRequest()
            {

            }

            @Override
            public void onSuccess(BSmsMessageWrapper result)
            {
                // The result is passed on as is; nothing is kept on the loader.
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
    protected void onReleaseData(BSmsMessageWrapper bSmsMessageWrapper)
    {
        // do nothing
    }
}
