/*
 * Fetches the driver's invitation earnings with a GET request and passes the parsed wrapper or
 * error to the loader callback. loadAsync stores a fresh tag before sending, and cancelAsync
 * cancels requests under that tag.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.wrapper.BInvitationEarningWrapper;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.util.RequestAction;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetInvitationEarningLoader extends BaseAsyncLoader<BInvitationEarningWrapper> {
    private String mTag;

    public GetInvitationEarningLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReleaseData(final BInvitationEarningWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        String tag = UUID.randomUUID().toString();
        mTag = tag;
        // The body argument is JsonManager's serialization of the literal text "{}", and the reply
        // is parsed as BInvitationEarningWrapper, the class given last; the two nulls are passed
        // on to makeGsonObjectRequest as they are.
        NetManager.getInstance().makeGsonObjectRequest(getContext(), new RequestAction(mTag, AppConfig.ServiceConfig.getServicePath("/drivers/invitation_earning"), RequestAction.RequestMethodType.GET), JsonManager.createJsonString("{}"), null, null, new NetManager.OnNetCallback<BInvitationEarningWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BInvitationEarningWrapper result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(NetManager.NetError error) {
                callback.onFailure(error);
            }
        }, BInvitationEarningWrapper.class);
    }
}
