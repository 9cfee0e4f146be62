/*
 * Changes the status of one or more delivery requests by sending an event, a coordinate and
 * optional detail through NetManager, and relays the returned requests wrapper or error to the
 * loader callback. Three constructors fill the same fields in different ways; loadAsync then
 * passes all of them unchanged to makeChangeRequestsStatusRequest under a fresh tag. The tag is
 * stored after that call returns, and cancelAsync cancels by it.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.ORequestEvent;
import com.solrodor.racingcourier.json.wrapper.BRequestsWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class ChangeRequestsStatusLoader extends BaseAsyncLoader<BRequestsWrapper> {

    private String mTag;
    /**
     * Ids of the requests to change. The single-id constructors build a one-element list, for
     * example "r1" becomes [r1]. The list constructor keeps the caller's list object itself, so
     * later changes the caller makes to it are seen by the next load.
     */
    private List<String> mListRequestId;
    private ORequestEvent.RequestEventType mEventType;
    private HashMap<String, Object> mDetail;
    private OCoordinate mCoordinate;
    /**
     * Only the list constructor sets this field; with the single-id constructors it stays null
     * when it is sent.
     */
    private List<ORequest> mListRequest;

    public ChangeRequestsStatusLoader(Context context, String requestId, OCoordinate coordinate, ORequestEvent.RequestEventType requestEventType) {
        super(context);
        this.mListRequestId = new ArrayList<>();
        mListRequestId.add(requestId);
        this.mEventType = requestEventType;
        this.mDetail = null;
        this.mCoordinate = coordinate;
    }

    public ChangeRequestsStatusLoader(Context context, String requestId, OCoordinate coordinate, ORequestEvent.RequestEventType requestEventType, HashMap<String, Object> requestEventDetail) {
        // Chains to the four-argument constructor, which sets mDetail to null, and then replaces
        // that null with the given map.
        this(context, requestId, coordinate, requestEventType);
        this.mDetail = requestEventDetail;
    }

    public ChangeRequestsStatusLoader(Context context, List<String> listId, OCoordinate coordinate, ORequestEvent.RequestEventType requestEventType, List<ORequest> listRequest, HashMap<String, Object> requestEventDetail) {
        super(context);
        this.mListRequestId = listId;
        this.mEventType = requestEventType;
        this.mDetail = requestEventDetail;
        this.mListRequest = listRequest;
        this.mCoordinate = coordinate;
    }

    @Override
    protected void onReleaseData(final BRequestsWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        String tag = UUID.randomUUID().toString();
        NetManager.getInstance().makeChangeRequestsStatusRequest(getContext(), tag, mListRequestId, mCoordinate, mEventType, mListRequest, mDetail, new NetManager.OnNetCallback<BRequestsWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BRequestsWrapper result) {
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
