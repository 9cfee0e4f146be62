/*
 * Binds a payment account to the signed-in driver by sending one PUT that carries the account
 * details and an SMS captcha, then hands the parsed reply or the network error to the loader
 * callback. The constructor only stores the five inputs. loadAsync builds a driver attribute map
 * and a verification message from them, wraps both, serializes the wrapper to JSON and sends it
 * under a fresh tag. cancelAsync cancels whatever request carries the tag saved by the latest
 * loadAsync.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OMessage;
import com.solrodor.racingcourier.json.wrapper.BBindSFPayWrapper;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.util.RequestAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class BindSFPayLoader extends BaseAsyncLoader<BBindSFPayWrapper>{
    /**
     * Tag of the latest request; loadAsync writes it and cancelAsync reads it to cancel that
     * request through NetManager.
     */
    private String mTag;
    private String mSFPayAccount;
    private String mSFPayName;
    private String mSFPayCertType;
    private String mSFPayCertNo;
    private String mCaptcha;

    public BindSFPayLoader(Context context, String sfPayAccount, String sfPayName, String sfPayCertType, String sfPayCertNo, String captcha) {
        super(context);
        this.mSFPayAccount = sfPayAccount;
        this.mSFPayName = sfPayName;
        this.mSFPayCertType = sfPayCertType;
        this.mSFPayCertNo = sfPayCertNo;
        this.mCaptcha = captcha;
    }

    @Override
    protected void onReleaseData(final BBindSFPayWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(final boolean isRefresh, final AsyncCallback callback) {
        // Each load gets a new random tag so its request can be cancelled on its own; the tag is
        // saved before the request starts, so a cancel that arrives while the request is running
        // finds it.
        String newTag = UUID.randomUUID().toString();
        mTag = newTag;

        // The four account fields go in under the keys the body uses; HashMap accepts null values,
        // so a null constructor argument still becomes an entry here.
        Map<String, String> attribute = new HashMap<String, String>();
        attribute.put("sfpay_account", mSFPayAccount);
        attribute.put("sfpay_cert_name", mSFPayName);
        attribute.put("sfpay_cert_type", mSFPayCertType);
        attribute.put("sfpay_cert_no", mSFPayCertNo);

        ODriver driver = new ODriver(attribute);

        // The message carries the account a second time, together with the captcha entered by the
        // user.
        OMessage message = new OMessage(OMessage.MessageType.SFPAY_VERIFY_SMS, mSFPayAccount, mCaptcha);

        BBindSFPayWrapper bindSFPayWrapper = new BBindSFPayWrapper(driver, message);
        String body = JsonManager.createJsonString(bindSFPayWrapper);
        // The response is parsed as BBindSFPayWrapper, the class given as the last argument, and
        // both callbacks forward straight to the loader callback, so success and failure reach it
        // unchanged.
        NetManager.getInstance().makeGsonObjectRequest(getContext(), new RequestAction(mTag, AppConfig.ServiceConfig.getServicePath("/drivers/me/attributes/sfpay_account"), RequestAction.RequestMethodType.PUT), body, null, null, new NetManager.OnNetCallback<BBindSFPayWrapper>() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(BBindSFPayWrapper result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(NetManager.NetError error) {
                callback.onFailure(error);
            }
        }, BBindSFPayWrapper.class);
    }
}
