/*
 * Sends a PUT to the current driver's gboss path with an order number parameter and returns the
 * driver wrapper parsed from the reply. The driver uuid is read from StoreDataManager at load
 * time, not at construction. The tag is stored before the request is made, so cancelAsync can
 * reach it.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.manager.util.RequestAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetSinStatusLoader extends BaseAsyncLoader<BDriverWrapper> {

	private String mTag;
	private String mOrderNo;
	
	public GetSinStatusLoader(Context context, String order_no) {
		super(context);
		mOrderNo = order_no;
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);

	}

	@Override
	protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
		String tag = UUID.randomUUID().toString();
		mTag = tag;
		
		// A single-entry map holding only order_no, sized for that one entry.
		Map<String, String> param = new HashMap<String, String>(1);
		param.put("order_no", mOrderNo);
		
		// A current driver must be stored here. Its uuid fills the %1$s slot, so a uuid of abc
		// yields the path /drivers/abc/gboss.
		String uuid = StoreDataManager.getInstance().getCurrentDriver().uuid;
		NetManager.getInstance().makeGsonObjectRequest(getContext(), new RequestAction(mTag, AppConfig.ServiceConfig.getParameterizedServicePath("/drivers/%1$s/gboss", uuid), RequestAction.RequestMethodType.PUT), null, null, param, new NetManager.OnNetCallback<BDriverWrapper>() {
			
			@Override
			public void onSuccess(BDriverWrapper data) {
				callback.onSuccess(data);
			}
			
			@Override
			public void onRequest() {				
			}
			
			@Override
			public void onFail(NetManager.NetError error) {
				callback.onFailure(error);
			}
		}, BDriverWrapper.class);
	}
	
	@Override
	protected void onReleaseData(BDriverWrapper data) {
	}

}
