/*
 * Fetches the driver's sorted trips for one trip and task type. It builds a GET RequestAction
 * itself and sends it through NetManager's generic Gson request, which is given BSortTripsWrapper
 * as the type to parse the response into. Each load gets a random tag, kept in mTag for
 * cancelAsync, and the result or error is passed to the loader callback unchanged.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.wrapper.BSortTripsWrapper;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.util.RequestAction;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * Request the driver current sorted trips
 */
public class SortTripsLoader extends BaseAsyncLoader<BSortTripsWrapper>
{
    /**
     * Holds the application context rather than the one passed in, so a loader that is kept alive
     * does not keep an activity alive with it.
     */
    private Context 	mContext;
    private String 		mTag;
    private String 		mTripUuid;
    private String		mTaskType;

    public SortTripsLoader(Context context, String tripUuid, String taskType)
    {
        super(context);
        mContext = context.getApplicationContext();
        mTripUuid = tripUuid;
        mTaskType = taskType;
    }

    @Override
    protected void cancelAsync()
    {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean bPreLoad, final AsyncCallback callback)
    {
        String tag = UUID.randomUUID().toString();
        mTag = tag;

        // The path template uses positional placeholders: %1$s takes mTripUuid and %2$s takes
        // mTaskType, so swapping the constructor arguments would swap the two path segments.
        RequestAction action = new RequestAction(
                tag,
                AppConfig.ServiceConfig.getParameterizedServicePath("/drivers/me/trips/sort/%1$s/%2$s", mTripUuid, mTaskType),
                RequestAction.RequestMethodType.GET
        );

        // The three middle arguments are left null, and the class passed last names the type the
        // response is parsed into, matching the callback's type.
        NetManager.getInstance().makeGsonObjectRequest(
                mContext,
                action,
                null,
                null,
                null,
                new NetManager.OnNetCallback<BSortTripsWrapper>()
                {
                    @Override
                    public void onRequest()
                    {

                    }

                    @Override
                    public void onSuccess(BSortTripsWrapper result)
                    {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFail(NetManager.NetError error)
                    {
                        callback.onFailure(error);
                    }
                }, BSortTripsWrapper.class
        );
    }

    @Override
    protected void onReleaseData(BSortTripsWrapper bSortTripsWrapper)
    {
        // do nothing
    }
}
