/*
 * Loads ratings page by page for a paged loader. Each page is requested from NetManager with a
 * fresh tag, and the base class combines pages through merge and sizes them through getCount.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.ORating;
import com.solrodor.racingcourier.json.wrapper.BRatingsWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;
import xcoding.commons.ui.BaseAsyncPageLoader;

public class GetRatingListLoader extends BaseAsyncPageLoader<BRatingsWrapper> {

	private String mTag;
	private int mLimit;
	
	public GetRatingListLoader(Context context, int limit) {
		super(context);
		mLimit = limit;
	}
	
	@Override
	protected int getCount(BRatingsWrapper data) {
		// A null wrapper or a null rating list counts as an empty page.
		return (null != data && null != data.ratings) ? data.ratings.size() : 0;
	}

	@Override
	protected void loadPageAsync(boolean isRefresh, int start, final int page, final BaseAsyncLoader<BRatingsWrapper>.AsyncCallback callback) {
		String tag = UUID.randomUUID().toString();
		// The page number is lowered by one before it is sent, so page 1 is requested as 0. The
		// start argument is not used; only page and the fixed limit go out.
		NetManager.getInstance().makeTripRatingsRequest(getContext(), tag, page - 1, mLimit, new NetManager.OnNetCallback<BRatingsWrapper>() {
			@Override
			public void onRequest() {
			}

			@Override
			public void onSuccess(BRatingsWrapper data) {
				callback.onSuccess(data);
			}

			@Override
			public void onFail(NetManager.NetError error) {
				callback.onFailure(error);
			}
		});
		mTag = tag;
	}
	
	@Override
	protected BRatingsWrapper merge(BRatingsWrapper oldData, BRatingsWrapper newData) {
		// Old ratings come first, then the new page; for example, 20 old and 10 new give a 30-item
		// list, which replaces newData's list and is returned.
		List<ORating> ratings = new ArrayList<ORating>(oldData.ratings.size() + newData.ratings.size());
		ratings.addAll(oldData.ratings);
		ratings.addAll(newData.ratings);
		newData.ratings = ratings;
		return newData;
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);
	}

	@Override
	protected void onReleaseData(BRatingsWrapper data) {
	}

}
