/*
 * Fetches an order price for a given request uuid and weight through NetManager and passes the
 * wrapper or error straight to the base loader's callback. The request tag is stored before the
 * call is made, so cancelAsync can reach the request as soon as it is issued.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BOrderPriceOfDWWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetOrderPriceOfDWLoader extends BaseAsyncLoader<BOrderPriceOfDWWrapper> {
	
	private String mTag;
	private String request_uuid;
	private Double weight;
	
	/**
	 * Both values are kept as given and sent unchanged on every load, including a refresh.
	 */
	public GetOrderPriceOfDWLoader(Context context, String request_uuid, Double weight) {
		super(context);
		this.request_uuid = request_uuid;
		this.weight = weight;
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);

	}

	@Override
	protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
		String tag = UUID.randomUUID().toString();
		mTag = tag;
		NetManager.getInstance().makeOrderPriceOfDWRequest(getContext(), mTag, request_uuid,weight,  new NetManager.OnNetCallback<BOrderPriceOfDWWrapper>() {
			
			@Override
			public void onSuccess(BOrderPriceOfDWWrapper data) {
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
	protected void onReleaseData(BOrderPriceOfDWWrapper data) {
	}

}
