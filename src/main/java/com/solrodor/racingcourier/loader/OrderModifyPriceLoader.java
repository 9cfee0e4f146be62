package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.wrapper.BOrderModifyPriceWrapper;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.util.RequestAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

public class OrderModifyPriceLoader extends BaseAsyncLoader<BOrderModifyPriceWrapper>{
    private ORequest request;
    private Double weight;
    private String trip_uuid;
    private String mTag;

    /**
     * req must be non-null and carry a uuid, since loadAsync builds the path from it; weight must
     * be non-null, because it is turned into a string.
     */
    public OrderModifyPriceLoader(Context context,ORequest req,Double weight,String trip_uuid) {
        super(context);
        this.request = req;
        this.weight = weight;
        this.trip_uuid = trip_uuid;
    }

    @Override
    protected void onReleaseData(BOrderModifyPriceWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean isRefresh, final BaseAsyncLoader<BOrderModifyPriceWrapper>.AsyncCallback callback) {
        String tag = UUID.randomUUID().toString();
        mTag = tag;
        Map<String,String> query = new HashMap<>();
        // Double.toString gives the decimal form, so a weight of 2.5 is sent as "2.5" and 3 is
        // sent as "3.0".
        query.put("weight",weight.toString());
        query.put("trip_uuid",trip_uuid);

        // The local tag and mTag hold the same value, so the request is filed under the tag that
        // cancelAsync uses.
        NetManager.getInstance().makeGsonObjectRequest(getContext(),
                new RequestAction(tag, AppConfig.ServiceConfig.getParameterizedServicePath("/requests/%1$s/price",request.uuid), RequestAction.RequestMethodType.PUT),
                JsonManager.createJsonString(new BOrderModifyPriceWrapper(request)), null, query,new NetManager.OnNetCallback<BOrderModifyPriceWrapper>() {
                    @Override
                    public void onRequest() {

                    }

                    @Override
                    public void onSuccess(BOrderModifyPriceWrapper result) {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFail(NetManager.NetError error) {
                        callback.onFailure(error);
                    }
                }, BOrderModifyPriceWrapper.class);
    }
}
