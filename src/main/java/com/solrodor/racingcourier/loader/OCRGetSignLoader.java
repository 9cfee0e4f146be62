package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.OCRSignResponse;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.manager.util.RequestAction;

import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * 实名认证:获取签名
 */
public class OCRGetSignLoader extends BaseAsyncLoader<OCRSignResponse> {

    private String mTag;

    public OCRGetSignLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReleaseData(OCRSignResponse data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
        final String tag = UUID.randomUUID().toString();
        // Assigned before the request so that the RequestAction below and cancelAsync share the
        // same tag.
        mTag = tag;

        String uuid = StoreDataManager.getInstance().getCurrentDriver().uuid;
        NetManager.getInstance().makeGsonObjectRequest(getContext(),
                new RequestAction(mTag,
                        AppConfig.ServiceConfig.getParameterizedServicePath("/drivers/%1$s/tencent_cloud/sign", uuid),
                        RequestAction.RequestMethodType.GET),
                null, null, null,
                new NetManager.OnNetCallback<OCRSignResponse>() {
                    @Override
                    public void onRequest() {
                    }

                    @Override
                    public void onSuccess(OCRSignResponse result) {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFail(NetManager.NetError error) {
                        callback.onFailure(error);
                    }
                }, OCRSignResponse.class);
    }
}
