/*
 * Removes the driver's sfpay_account attribute by sending a DELETE to the driver attributes path
 * through NetManager's generic Gson request, parsing the reply into BDriverWrapper. The loader
 * takes no input beyond its context, so every load sends the same request. Each load runs under a
 * fresh random tag kept in mTag for cancelAsync, and the result or error goes unchanged to the
 * loader callback.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.util.RequestAction;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Unbind SF Pay loader
 */
public class UnbindSFPayLoader extends BaseAsyncLoader<BDriverWrapper>
{
    private String mTag;

    public UnbindSFPayLoader(Context context)
    {
        super(context);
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

        // mTag was just set to tag, so both hold the same value here.
        RequestAction action = new RequestAction(
                mTag,
                AppConfig.ServiceConfig.getServicePath("/drivers/me/attributes/sfpay_account"),
                RequestAction.RequestMethodType.DELETE
        );

        // The request body is whatever JsonManager.createJsonString makes of null, and the next
        // two arguments are left null.
        NetManager.getInstance().makeGsonObjectRequest(
                getContext(), action, JsonManager.createJsonString(null),
                null,null,
                new NetManager.OnNetCallback<BDriverWrapper>()
                {
                    @Override
                    public void onRequest()
                    {

                    }

                    @Override
                    public void onSuccess(BDriverWrapper result)
                    {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFail(NetManager.NetError error)
                    {
                        callback.onFailure(error);
                    }
                }, BDriverWrapper.class
        );
    }

    @Override
    protected void onReleaseData(BDriverWrapper bDriverWrapper)
    {
        // do nothing
    }
}
