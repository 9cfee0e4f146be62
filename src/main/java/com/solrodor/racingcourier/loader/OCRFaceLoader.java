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

/**
 * 实名认证:腾讯云同步接口
 */
public class OCRFaceLoader extends BaseAsyncLoader<BDriverWrapper> {

    private String mOrderNo;
    private String mNonce;
    private String mTag;

    /**
     * Both values are kept as given and sent unchanged on every load, including reloads.
     */
    public OCRFaceLoader(Context context, String order_no, String nonce) {
        super(context);
        mOrderNo = order_no;
        mNonce = nonce;
    }

    @Override
    protected void onReleaseData(BDriverWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
        final String tag = UUID.randomUUID().toString();
        // The tag is stored before the request is built because RequestAction reads mTag, and
        // cancelAsync relies on the same value.
        mTag = tag;

        Map<String, String> params = new HashMap<>(2);
        params.put("order_no", mOrderNo);
        params.put("nonce", mNonce);

        // Read on each load, so a change of current driver between loads changes the path used.
        String uuid = StoreDataManager.getInstance().getCurrentDriver().uuid;
        NetManager.getInstance().makeGsonObjectRequest(getContext(),
                new RequestAction(mTag,
                        AppConfig.ServiceConfig.getParameterizedServicePath("/drivers/%1$s/tencent_cloud/sync", uuid),
                        RequestAction.RequestMethodType.PUT),
                null, null, params,
                new NetManager.OnNetCallback<BDriverWrapper>() {
                    @Override
                    public void onRequest() {
                    }

                    @Override
                    public void onSuccess(BDriverWrapper result) {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFail(NetManager.NetError error) {
                        callback.onFailure(error);
                    }
                }, BDriverWrapper.class);
    }
}
