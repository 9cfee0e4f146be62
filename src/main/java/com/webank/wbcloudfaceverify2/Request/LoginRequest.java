/*
 * Sends the login request that opens a verification session, posting JSON built from the session
 * values held statically in Param. requestExec uses RequestParam, which adds name and ID fields,
 * for "idCard", and SrcRequestParam for both "sourceImage" and "none". The reply's Result carries
 * values such as lips, activeType and the light-diff score and type.
 */
package com.webank.wbcloudfaceverify2.Request;

import com.webank.mbank.wehttp.WeHttp;
import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.net.BaseParam;
import com.webank.normal.net.BaseResponse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginRequest {
    /**
     * Any other verifyType sends nothing and never calls back, and a null verifyType throws
     * NullPointerException.
     */
    public static void requestExec(String url , String verifyType , final WeReq.WeCallback<LoginResponse> callback){
        if(verifyType.equals("idCard")) {
            RequestParam param = new RequestParam();
            WeHttp.post(url).bodyJson(param)
                    .execute(LoginResponse.class, callback);
        }else if(verifyType.equals("sourceImage")){
            SrcRequestParam param = new SrcRequestParam();
            WeHttp.post(url).bodyJson(param)
                    .execute(LoginResponse.class, callback);
        }else if(verifyType.equals("none")){
            SrcRequestParam param = new SrcRequestParam();
            WeHttp.post(url).bodyJson(param)
                    .execute(LoginResponse.class, callback);
        }
    }

    public static class LoginResponse extends BaseResponse<Result> {

    }

    /**
     * Reads the session through Param's static getters instead of extending Param, and sends no
     * csrfToken at login.
     */
    public static class RequestParam extends BaseParam {
        public String deviceInfo;
        public String version;
        public String orderNo;
        public String name;
        public String idType;
        public String idNo;
        public String compareType;
        /**
         * Values are copied only once, here, so Param's setters, including setCompareMode, must
         * have run before the login is built.
         */
        public RequestParam() {
            this.deviceInfo = Param.getDeviceInfo();
            this.version = Param.getVersion();
            this.orderNo = Param.getOrderNo();
            this.name = Param.getName();
            this.idType = Param.getIdType();
            this.idNo = Param.getIdNo();
            this.compareType = Param.getCompareMode();
        }

        @Override
        public String toJson() {
            Map<String, Object> params = new HashMap<>();
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("name", name);
            params.put("idType", idType);
            params.put("idNo", idNo);
            params.put("compareType",compareType);
            return new JSONObject(params).toString();
        }
    }

    /**
     * Login body for modes without identity data, carrying only the four session values.
     */
    public static class SrcRequestParam extends BaseParam {
        public String deviceInfo;
        public String version;
        public String orderNo;
        public String compareType;

        public SrcRequestParam() {
            this.deviceInfo = Param.getDeviceInfo();
            this.version = Param.getVersion();
            this.orderNo = Param.getOrderNo();
            this.compareType = Param.getCompareMode();
        }

        @Override
        public String toJson() {
            Map<String, Object> params = new HashMap<>();
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("compareType",compareType);
            return new JSONObject(params).toString();
        }
    }

    public static class Result implements Serializable {
        public String bizSeqNo;
        public String lips;
        public String activeType;
        public String lightDiffScore;
        public String lightDiffType;
        public String transactionTime;
    }
}
