/*
 * Reports a driver status event, with its source type and a coordinate, through TripManager and
 * passes the resulting driver wrapper or network error on to the loader callback. The constructor
 * stores the event inputs. Each loadAsync makes a new tag, starts the status change, then records
 * the tag, which cancelAsync uses to cancel requests under that tag through NetManager.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.ODriverEvent;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.TripManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class ChangeDriverStatusLoader extends BaseAsyncLoader<BDriverWrapper> {

    private String mTag;
    private ODriverEvent.DriverEventType mEvent;
    private ODriverEvent.DriverFromType mFromType;
    private OCoordinate mCoordinate;

    public ChangeDriverStatusLoader(Context context, ODriverEvent.DriverEventType event, ODriverEvent.DriverFromType fromType, OCoordinate coordinate) {
        super(context);
        this.mEvent = event;
        this.mFromType = fromType;
        this.mCoordinate = coordinate;
    }

    @Override
    protected void onReleaseData(final BDriverWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        // The random tag is handed to TripManager with the request and is copied into mTag only
        // after changeDriverStatus returns.
        String tag = UUID.randomUUID().toString();
        TripManager.getInstance().changeDriverStatus(getContext(), tag, mEvent, mFromType, mCoordinate, new NetManager.OnNetCallback<BDriverWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BDriverWrapper result) {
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
