package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BOrderDirectedCheckResponseWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * 订单CODES数组校验接口
 */
public class OrderDirectedCheckLoader extends BaseAsyncLoader<BOrderDirectedCheckResponseWrapper> {

    private List<String> mCodes;
    private String mTag;

    /**
     * The list is held by reference; its contents are read only when a load starts.
     */
    public OrderDirectedCheckLoader(Context context, List<String> codes) {
        super(context);
        mCodes = codes;
    }

    @Override
    protected void onReleaseData(BOrderDirectedCheckResponseWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
        String tag = UUID.randomUUID().toString();
        mTag = tag;

        // The codes are converted anew on every load, so changes made to the list before a reload
        // are sent.
        NetManager.getInstance().makeOrderDirectedCheckRequest(getContext(), mTag, covertCodes(mCodes),
                new NetManager.OnNetCallback<BOrderDirectedCheckResponseWrapper>() {
                    @Override
                    public void onRequest() {
                    }

                    @Override
                    public void onSuccess(BOrderDirectedCheckResponseWrapper response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFail(NetManager.NetError error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * 转化订单编号数组(reverse & ","分割)
     */
    private String covertCodes(List<String> codes) {
        // A null or empty list leaves the result as an empty string.
        String s = "";
        if (codes != null && !codes.isEmpty()) {
            List<String> temp = new ArrayList<>();
            // Working on a copy keeps Collections.reverse from reordering the caller's list.
            temp.addAll(codes);//向临时ArrayList中添加codes内容
            Collections.reverse(temp);
            StringBuffer cBuffer = new StringBuffer();
            // The separator is added after every element but the last, so ["A","B","C"] gives
            // "C,B,A" and a single code "A" gives "A".
            for (int i = 0; i < temp.size(); i++) {
                cBuffer.append(temp.get(i));
                if (i != temp.size() - 1) {
                    cBuffer.append(",");
                }
            }
            temp.clear();
            s = cBuffer.toString();
        }
        return s;
    }
}
