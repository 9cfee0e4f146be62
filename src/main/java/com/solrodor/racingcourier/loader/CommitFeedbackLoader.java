/*
 * Submits one feedback object through NetManager and passes the returned feedback wrapper or
 * network error straight to the loader callback. The constructor stores the feedback. loadAsync
 * sends it under a new tag and then records the tag, which cancelAsync uses to cancel requests
 * under that tag.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.OFeedback;
import com.solrodor.racingcourier.json.wrapper.BFeedbackWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class CommitFeedbackLoader extends BaseAsyncLoader<BFeedbackWrapper> {

    private String mTag;
    private OFeedback mFeedback;

    public CommitFeedbackLoader(Context context, OFeedback feedback) {
        super(context);
        this.mFeedback = feedback;
    }

    @Override
    protected void onReleaseData(final BFeedbackWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        // The tag is random for each load and is saved in mTag after makeCommitFeedbackRequest
        // returns.
        String tag = UUID.randomUUID().toString();
        NetManager.getInstance().makeCommitFeedbackRequest(getContext(), tag, mFeedback, new NetManager.OnNetCallback<BFeedbackWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BFeedbackWrapper result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(NetManager.NetError error) {
                callback.onFailure(error);
            }
        });
        mTag = tag;
    }
}
