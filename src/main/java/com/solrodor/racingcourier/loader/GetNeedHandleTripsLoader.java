/*
 * Loads a trip list through NetManager's need-handle-trips request and forwards the result or
 * NetError to the base loader's callback. Each load tags its request with a fresh random UUID,
 * which cancelAsync later passes to cancelAllRequests.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetNeedHandleTripsLoader extends BaseAsyncLoader<BTripListWrapper> {

	private String mTag;
	
	public GetNeedHandleTripsLoader(Context context) {
		super(context);
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);
	}

	@Override
	protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
		// A new UUID for each load keeps this loader's cancel from touching requests made by other
		// loaders.
		String tag = UUID.randomUUID().toString();
		NetManager.getInstance().makeGetNeedHandleTripsRequest(getContext(), tag, new NetManager.OnNetCallback<BTripListWrapper>() {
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
		mTag = tag;		
	}

	@Override
	protected void onReleaseData(BTripListWrapper data) {
	}

}
