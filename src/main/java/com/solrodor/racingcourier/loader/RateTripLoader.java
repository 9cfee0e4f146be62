package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.TripManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class RateTripLoader extends BaseAsyncLoader<BTripListWrapper> {
    private String mTripId;
    private String mUserId;
    private float mRate;
    private String mTag;

    /**
     * rate is a float score passed unchanged to makeTripRating on every load.
     */
    public RateTripLoader(Context context, String tripId, String userId, float rate) {
        super(context);
        this.mTripId = tripId;
        this.mUserId = userId;
        this.mRate = rate;
    }

    @Override
    protected void onReleaseData(BTripListWrapper data) {
    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
       String tag = UUID.randomUUID().toString();
        // The result or the NetError is forwarded to the AsyncCallback unchanged.
        TripManager.getInstance().makeTripRating(getContext(), this.mTripId, this.mUserId, this.mRate, new NetManager.OnNetCallback<BTripListWrapper>() {
            public void onRequest()
            {
            }

            public void onSuccess(BTripListWrapper result)
            {
                callback.onSuccess(result);
            }

            public void onFail(NetManager.NetError error)
            {
                callback.onFailure(error);
            }
        });
        // The tag is stored in mTag after makeTripRating has been called, and it is not one of
        // that call's arguments.
        this.mTag = tag;
    }
}
