/*
 * Fetches POI suggestions for a region and a search key through NetManager and hands the wrapper
 * or error to the base loader's callback.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BSuggestionPOIWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetSuggestionPOIsLoader extends BaseAsyncLoader<BSuggestionPOIWrapper> {

	private String mTag;
	private String mRegion;
	private String mKey;
	/**
	 * Region and key are fixed for the loader's life, so every load, including a refresh, repeats
	 * the same query.
	 */
	public GetSuggestionPOIsLoader(Context context, String region, String key) {
		super(context);
		mRegion = region; 
		mKey = key;
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);
	}

	@Override
	protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
		String tag = UUID.randomUUID().toString();
		// The tag is stored before the call, so cancelAsync can target this request as soon as it
		// is sent.
		mTag = tag;
		NetManager.getInstance().makeGetSuggestionPOIRequest(getContext(),
				tag, mRegion, mKey, new NetManager.OnNetCallback<BSuggestionPOIWrapper>() {
					@Override
					public void onSuccess(BSuggestionPOIWrapper data) {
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
	}

	@Override
	protected void onReleaseData(BSuggestionPOIWrapper data) {
		
	}

}
