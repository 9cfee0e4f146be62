package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.wrapper.BOrderDirectedResponseWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;

/**
 * 订单定向请求 Loader
 */
public class OrderDirectedLoader extends BaseAsyncLoader<BOrderDirectedResponseWrapper> {

    private List<String> mCodes;
    private String mTag;

    public OrderDirectedLoader(Context context, List<String> codes) {
        super(context);
        // Stored by reference; covertCodes copies it at load time and does not change it.
        mCodes = codes;
    }

    @Override
    protected void onReleaseData(BOrderDirectedResponseWrapper data) {

    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void loadAsync(boolean isRefresh, final AsyncCallback callback) {
        String tag = UUID.randomUUID().toString();
        mTag = tag;

        // The tag passed here is the one just stored in mTag, which is what cancelAsync relies on.
        NetManager.getInstance().makeOrderDirectedRequest(getContext(), mTag, covertCodes(mCodes),
                new NetManager.OnNetCallback<BOrderDirectedResponseWrapper>() {
                    @Override
                    public void onRequest() {
                    }

                    @Override
                    public void onSuccess(BOrderDirectedResponseWrapper response) {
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
        // Null and empty lists both come out as an empty string.
        String s = "";
        if (codes != null && !codes.isEmpty()) {
            List<String> temp = new ArrayList<>();
            temp.addAll(codes);//向临时ArrayList中添加codes内容
            // Reversing the copy, not codes, leaves the caller's order untouched.
            Collections.reverse(temp);
            StringBuffer cBuffer = new StringBuffer();
            // For ["X","Y"] the loop appends "Y", then ",", then "X", giving "Y,X".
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
