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
 * 实名认证:证件OCR接口
 */
public class OCRIdcardLoader extends BaseAsyncLoader<BDriverWrapper> {

    private String mOrderNo;
    private String mNonce;
    private String mTag;

    /**
     * order_no and nonce are stored for loadAsync, which puts them under the keys order_no and
     * nonce.
     */
    public OCRIdcardLoader(Context context, String order_no, String nonce) {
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
        mTag = tag;

        // Initial capacity 2 matches the two entries put in right after.
        Map<String, String> params = new HashMap<>(2);
        params.put("order_no", mOrderNo);
        params.put("nonce", mNonce);

        // The current driver must be set before loading, since its uuid is read here without a
        // null check.
        String uuid = StoreDataManager.getInstance().getCurrentDriver().uuid;
        NetManager.getInstance().makeGsonObjectRequest(getContext(),
                new RequestAction(mTag,
                        AppConfig.ServiceConfig.getParameterizedServicePath("/drivers/%1$s/tencent_cloud/ocr", uuid),
                        RequestAction.RequestMethodType.GET),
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
