/*
 * Loads a summary through NetManager and forwards the success data or a NetError to the base
 * loader's callback; cancelling works through the tag of each load.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BSummaryWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetSummaryLoader extends BaseAsyncLoader<BSummaryWrapper>{

	private String mTag;
	
	public GetSummaryLoader(Context context) {
		super(context);
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);
	}

	@Override
	protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
		String tag = UUID.randomUUID().toString();
		NetManager.getInstance().makeGetSummaryRequest(getContext(), tag, new NetManager.OnNetCallback<BSummaryWrapper>() {
			@Override
			public void onSuccess(BSummaryWrapper summary) {
				callback.onSuccess(summary);
			}

			@Override
			public void onRequest() {
			}

			@Override
			public void onFail(NetManager.NetError error) {
				callback.onFailure(error);
			}
		});
		// The tag is saved only after the request call returns, so until then cancelAsync passes
		// the previous load's tag, or null on the first load.
		mTag = tag;
	}

	@Override
	protected void onReleaseData(BSummaryWrapper data) {
	}
}
