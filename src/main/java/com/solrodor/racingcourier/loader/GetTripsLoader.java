/*
 * Loads a driver's trips page by page and, based on a flag set at construction, sends either a
 * completed-only request or an all-trips request. Each page goes out with a fresh tag. The base
 * paged loader counts pages with getCount and joins them with merge.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;
import xcoding.commons.ui.BaseAsyncPageLoader;

public class GetTripsLoader extends BaseAsyncPageLoader<BTripListWrapper> {

	private String mTag;
	private String mDriverUuid;
	private int mLimit;
	/**
	 * Defaults to false, so the three-argument constructor loads all trips.
	 */
	private boolean mCompletedFilter;
	
	public GetTripsLoader(Context context, String driverUuid, int limit) {
		super(context);
		mDriverUuid = driverUuid;
		mLimit = limit;
	}
	public GetTripsLoader(Context context, String driverUuid, int limit, boolean isOnlyCompleted) {
		super(context);
		mDriverUuid = driverUuid;
		mLimit = limit;
		mCompletedFilter = isOnlyCompleted;
	}

	@Override
	protected int getCount(BTripListWrapper data) {
		// A null trip list counts as an empty page.
		return data.trips == null ? 0 : data.trips.size();
	}

	@Override
	protected void loadPageAsync(boolean isRefresh, int start, final int page, final BaseAsyncLoader<BTripListWrapper>.AsyncCallback callback) {
		String tag = UUID.randomUUID().toString();
		// Both branches send the driver uuid, the fixed limit and the page lowered by one, so page
		// 1 is sent as 0; only the NetManager request method differs.
		if(mCompletedFilter) {
			NetManager.getInstance().makeGetCompletedTripsRequest(getContext(), tag, mDriverUuid, page - 1, mLimit, new NetManager.OnNetCallback<BTripListWrapper>() {
				@Override
				public void onRequest() {
				}

				@Override
				public void onSuccess(BTripListWrapper data) {
					callback.onSuccess(data);
				}

				@Override
				public void onFail(NetManager.NetError error) {
					callback.onFailure(error);
				}
			});
		} else {
			NetManager.getInstance().makeGetAllTripsRequest(getContext(), tag, mDriverUuid, page - 1, mLimit, new NetManager.OnNetCallback<BTripListWrapper>() {
				@Override
				public void onRequest() {
				}

				@Override
				public void onSuccess(BTripListWrapper data) {
					callback.onSuccess(data);
				}

				@Override
				public void onFail(NetManager.NetError error) {
					callback.onFailure(error);
				}
			});
		}
		// Set after either branch has issued its request, so from here on cancelAsync reaches the
		// newest page's request.
		mTag = tag;
	}
	
	@Override
	protected BTripListWrapper merge(BTripListWrapper oldData, BTripListWrapper newData) {
		// The list is presized to hold both lengths, with old trips first; 15 old and 15 new give
		// 30 trips, which become newData's list.
		List<OTrip> trips = new ArrayList<OTrip>(oldData.trips.size() + newData.trips.size());
		trips.addAll(oldData.trips);
		trips.addAll(newData.trips);
		newData.trips = trips;
		return newData;
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);
	}

	@Override
	protected void onReleaseData(BTripListWrapper data) {
	}

}
