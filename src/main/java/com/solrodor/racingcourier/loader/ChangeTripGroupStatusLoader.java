/*
 * Sends a status event for a whole trip group, with a coordinate and optional detail, through
 * TripManager and hands the returned trip list or error to the loader callback. The two
 * constructors differ only in whether detail is set. loadAsync starts the change under a new tag
 * and then records that tag, which cancelAsync uses to cancel requests through NetManager.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.OTripEvent;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.TripManager;

import java.util.HashMap;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class ChangeTripGroupStatusLoader extends BaseAsyncLoader<BTripListWrapper> {

    private String mTag;
    private String mGroupId;
    private OCoordinate mOCoordinate;
    private OTripEvent.TripEventType mEventType;
    /**
     * Optional extra data for the event; the four-argument constructor leaves it null, and that
     * null is passed to TripManager unchanged.
     */
    private HashMap<String, Object> mDetail;

    public ChangeTripGroupStatusLoader(Context context, String groupId, OCoordinate coordinate, OTripEvent.TripEventType eventType) {
        super(context);
        mGroupId = groupId;
        mOCoordinate = coordinate;
        mEventType = eventType;
    }

    public ChangeTripGroupStatusLoader(Context context, String groupId, OCoordinate coordinate, OTripEvent.TripEventType eventType, HashMap<String, Object> detail) {
        super(context);
        mGroupId = groupId;
        mOCoordinate = coordinate;
        mEventType = eventType;
        mDetail = detail;
    }

    @Override
    protected void onReleaseData(final BTripListWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        // A fresh tag is created for each load; it is stored in mTag after changeTripGroupStatus
        // returns, and cancelAsync cancels by whatever value mTag holds at that moment.
        String tag = UUID.randomUUID().toString();
        TripManager.getInstance().changeTripGroupStatus(getContext(), tag, mGroupId, mOCoordinate, mEventType, mDetail, new NetManager.OnNetCallback<BTripListWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BTripListWrapper result) {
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
