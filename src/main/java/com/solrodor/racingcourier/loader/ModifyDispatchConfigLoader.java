/*
 * Sends a changed dispatch configuration through NetManager and returns the server's
 * BDispatchConfigWrapper, or a NetError, to the base loader's callback. Even though it runs as a
 * loader, each load issues this modifying request again.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.ODispatchConfig;
import com.solrodor.racingcourier.json.wrapper.BDispatchConfigWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class ModifyDispatchConfigLoader extends BaseAsyncLoader<BDispatchConfigWrapper> {

	private String mTag;
	private ODispatchConfig mDispatchConfig;
	
	/**
	 * The config object is held by reference and passed as it stands at load time, so changes made
	 * to it after construction go out with the next load.
	 */
	public ModifyDispatchConfigLoader(Context context, ODispatchConfig config) {
		super(context);
		mDispatchConfig = config;
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);
	}

	@Override
	protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
		String tag = UUID.randomUUID().toString();
		mTag = tag;
		NetManager.getInstance().makeModifyDispatchConfigRequest(getContext(), tag, mDispatchConfig, new NetManager.OnNetCallback<BDispatchConfigWrapper>() {
			@Override
			public void onSuccess(BDispatchConfigWrapper data) {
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
	protected void onReleaseData(BDispatchConfigWrapper data) {
	}

}
