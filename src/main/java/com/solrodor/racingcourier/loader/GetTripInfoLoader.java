/*
 * Loads one trip's details by its uuid through NetManager and forwards the wrapper or error to the
 * base loader's callback.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetTripInfoLoader extends BaseAsyncLoader<BTripWrapper> {

	private String mUuid;
	private String mTag;
	
	/**
	 * The trip uuid is passed unchanged on every load and refresh.
	 */
	public GetTripInfoLoader(Context context, String uuid) {
		super(context);
		mUuid = uuid;
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);
	}

	@Override
	protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
		String tag = UUID.randomUUID().toString();
		NetManager.getInstance().makeTripInfoRequest(getContext(), tag, mUuid, new NetManager.OnNetCallback<BTripWrapper>() {
			@Override
			public void onSuccess(BTripWrapper data) {
				callback.onSuccess(data);
			}

			@Override
			public void onRequest() {
			}

			@Override
			public void onFail(NetManager.NetError error) {
				callback.onFailure(error);
			}
		});
		// cancelAsync sees this load's tag only after this assignment, since the field is set once
		// the request has been issued.
		mTag = tag;
	}

	@Override
	protected void onReleaseData(BTripWrapper data) {
	}

}
