/*
 * Requests a verification SMS for a payment account. It wraps an OMessage of type SFPAY_VERIFY_SMS
 * in a BSmsMessageWrapper, serialises it to JSON and POSTs it to the messages service path, then
 * parses the reply back into the same wrapper type. The tag is stored before the request is made,
 * so cancelAsync can reach it.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.OMessage;
import com.solrodor.racingcourier.json.wrapper.BSmsMessageWrapper;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.util.RequestAction;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class GetSFPayCaptchaLoader extends BaseAsyncLoader<BSmsMessageWrapper> {

	private String mTag;
	private String mSFPayAccount;
	
	/**
	 * The account is held and sent unchanged with each load.
	 */
	public GetSFPayCaptchaLoader(Context context, String sfpayAccount) {
		super(context);
		mSFPayAccount = sfpayAccount;
	}

	@Override
	protected void cancelAsync() {
		NetManager.getInstance().cancelAllRequests(mTag);
	}

	@Override
	protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
		String tag = UUID.randomUUID().toString();
		mTag = tag;

		OMessage omsg = new OMessage(OMessage.MessageType.SFPAY_VERIFY_SMS, mSFPayAccount);
		BSmsMessageWrapper wrapper = new BSmsMessageWrapper(omsg);
		String jsonString = JsonManager.createJsonString(wrapper);
		RequestAction requestAction = new RequestAction(tag, AppConfig.ServiceConfig.getServicePath("/messages"), RequestAction.RequestMethodType.POST);
		// The JSON string is passed as the body argument, and BSmsMessageWrapper.class names the
		// type the reply is parsed into.
		NetManager.getInstance().makeGsonObjectRequest(getContext(), requestAction, jsonString, null, null,
				new NetManager.OnNetCallback<BSmsMessageWrapper>() {
					@Override
					public void onRequest() {
					}

					@Override
					public void onSuccess(BSmsMessageWrapper data) {
						callback.onSuccess(data);
					}

					@Override
					public void onFail(NetManager.NetError error) {
						callback.onFailure(error);
					}
				}, BSmsMessageWrapper.class);
	}

	@Override
	protected void onReleaseData(BSmsMessageWrapper data) {
	}

}
