/*
 * Loads supplier type data through NetManager and passes the result or NetError to the base
 * loader's callback; the data is not otherwise processed.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BSupplierWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetSupplierLoader extends BaseAsyncLoader<BSupplierWrapper> {
	private String mTag;
	
	public GetSupplierLoader(Context context) {
		super(context);
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);

	}

	@Override
	protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
		// Each load gets its own random tag, which cancelAsync hands to cancelAllRequests once it
		// is stored below.
		String tag = UUID.randomUUID().toString();
		NetManager.getInstance().makeSupplierTypeRequest(getContext(), tag, new NetManager.OnNetCallback<BSupplierWrapper>() {
			
			@Override
			public void onSuccess(BSupplierWrapper data) {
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
		mTag = tag;
	}

	/**
	 * No cleanup is done when the base class releases supplier data.
	 */
	@Override
	protected void onReleaseData(BSupplierWrapper data) {
	}

}
