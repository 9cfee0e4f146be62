/*
 * Sends a PUT to the current driver's tencent_cloud/auth/idcard service path and delivers the
 * parsed BCheckIdcardWrapper. The order number and nonce given to the constructor travel as the
 * two request parameters. Each loadAsync call makes a fresh random tag and stores it in mTag
 * before the request is made, so cancelAsync cancels the requests NetManager holds under the
 * latest load's tag. The net callback only forwards success or failure to the loader's
 * AsyncCallback.
 */
package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.wrapper.BCheckIdcardWrapper;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.manager.util.RequestAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * 实名认证:证件照校验接口
 */
public class OCRCheckIdcardLoader extends BaseAsyncLoader<BCheckIdcardWrapper> {

    private String mOrderNo;
    private String mNonce;
    private String mTag;

    /**
     * order_no and nonce are kept as given and only read when loadAsync builds the parameter map.
     */
    public OCRCheckIdcardLoader(Context context, String order_no, String nonce) {
        super(context);
        mOrderNo = order_no;
        mNonce = nonce;
    }

    @Override
    protected void onReleaseData(BCheckIdcardWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        // Uses the tag of the most recent load; mTag stays null until loadAsync has run once.
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
        final String tag = UUID.randomUUID().toString();
        mTag = tag;

        Map<String, String> params = new HashMap<>(2);
        params.put("order_no", mOrderNo);
        params.put("nonce", mNonce);

        // The driver uuid is read at load time, so the path follows whichever driver
        // StoreDataManager reports as current when the request starts; a null driver here throws
        // before any request is made.
        String uuid = StoreDataManager.getInstance().getCurrentDriver().uuid;
        NetManager.getInstance().makeGsonObjectRequest(getContext(),
                new RequestAction(mTag,
                        AppConfig.ServiceConfig.getParameterizedServicePath("/drivers/%1$s/tencent_cloud/auth/idcard", uuid),
                        RequestAction.RequestMethodType.PUT),
                null, null, params,
                new NetManager.OnNetCallback<BCheckIdcardWrapper>() {
                    @Override
                    public void onRequest() {
                    }

                    @Override
                    public void onSuccess(BCheckIdcardWrapper result) {
                         callback.onSuccess(result);
                    }

                    @Override
                    public void onFail(NetManager.NetError error) {
                         callback.onFailure(error);
                    }
                }, BCheckIdcardWrapper.class);
    }
}
