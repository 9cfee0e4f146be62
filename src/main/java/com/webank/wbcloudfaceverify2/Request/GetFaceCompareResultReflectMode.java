/*
 * Builds and posts the face-compare request for the reflection-light verification flow, using one
 * of three parameter bodies. requestExec picks RequestParam for "idCard" and NoneRequestParam for
 * "none", while requestSrcExec always uses SrcRequestParam with a caller-supplied source photo.
 * Each parameter object copies session values from Param's static getters when it is constructed.
 * The caller's photo, optional video and light-diff strings are then set on it, and WeHttp posts
 * it and delivers a GetResultReflectModeResponse to the callback. Param's setters therefore have
 * to run before either method is called.
 */
package com.webank.wbcloudfaceverify2.Request;

import com.webank.mbank.wehttp.WeHttp;
import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.net.BaseResponse;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetFaceCompareResultReflectMode {

    /**
     * Parameters for the identity comparison, and the only one of the three bodies that also
     * carries name, idType and idNo.
     */
    public static class RequestParam extends Param {
        public String csrfToken;
        public String deviceInfo;
        public String version;
        public String orderNo;
        public File photoFile;
        public File videoFile;
        public String name;
        public String idType;
        public String idNo;
        public String lightDiffStr;
        public String lightDiffLux;
        public String luxJudge;

        /**
         * Snapshots the current static values held by Param, so a later call to Param's setters
         * does not change an instance that is already built.
         */
        public RequestParam() {
            this.csrfToken = getCsrfToken();
            this.deviceInfo = getDeviceInfo();
            this.version = getVersion();
            this.orderNo = getOrderNo();
            this.name = getName();
            this.idType = getIdType();
            this.idNo = getIdNo();
        }

        @Override
        public String toJson() {
            Map<String, Object> params = new HashMap<>();
            params.put("csrfToken", csrfToken);
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("name", name);
            params.put("idType", idType);
            params.put("idNo", idNo);
            params.put("lightDiffStr" , lightDiffStr);
            params.put("lightDiffLux" , lightDiffLux);
            params.put("luxJudge" , luxJudge);
            return new JSONObject(params).toString();
        }
    }

    /**
     * Parameters for comparing against a caller-provided source photo, described by
     * sourcePhotoType and sourcePhotoStr.
     */
    public static class SrcRequestParam extends Param {
        public String csrfToken;
        public String deviceInfo;
        public String version;
        public String orderNo;
        public File photoFile;
        public File videoFile;
        public String sourcePhotoType;
        public String sourcePhotoStr;
        public String lightDiffStr;
        public String lightDiffLux;
        public String luxJudge;
        /**
         * Copies only the four session values, and reads no name or ID fields from Param.
         */
        public SrcRequestParam() {
            this.csrfToken = getCsrfToken();
            this.deviceInfo = getDeviceInfo();
            this.version = getVersion();
            this.orderNo = getOrderNo();
        }

        @Override
        public String toJson() {
            Map<String, Object> params = new HashMap<>();
            params.put("csrfToken", csrfToken);
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("sourcePhotoType", sourcePhotoType);
            params.put("sourcePhotoStr", sourcePhotoStr);
            params.put("lightDiffStr" , lightDiffStr);
            params.put("lightDiffLux" , lightDiffLux);
            params.put("luxJudge" , luxJudge);
            return new JSONObject(params).toString();
        }

    }

    /**
     * Body for the "none" mode: the session values plus light-diff data, with no identity or
     * source-photo fields.
     */
    public static class NoneRequestParam extends Param {
        public String csrfToken;
        public String deviceInfo;
        public String version;
        public String orderNo;
        public File photoFile;
        public File videoFile;
        public String lightDiffStr;
        public String lightDiffLux;
        public String luxJudge;
        public NoneRequestParam() {
            this.csrfToken = getCsrfToken();
            this.deviceInfo = getDeviceInfo();
            this.version = getVersion();
            this.orderNo = getOrderNo();
        }

        @Override
        public String toJson() {
            Map<String, Object> params = new HashMap<>();
            params.put("csrfToken", csrfToken);
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("lightDiffStr" , lightDiffStr);
            params.put("lightDiffLux" , lightDiffLux);
            params.put("luxJudge" , luxJudge);
            return new JSONObject(params).toString();
        }

    }

    public static class Result implements Serializable {
        public String similarity;//人脸比对相似度
        public String liveRate;//活体分
        public String sign;
        public String retry;//是否支持重新录制
    }

    public static class GetResultReflectModeResponse extends BaseResponse<Result> {
    }

    /**
     * A verifyType other than "idCard" or "none" matches neither branch, so no request is sent and
     * the callback is never invoked. A null verifyType throws NullPointerException at the first
     * equals call.
     */
    public static void requestExec(String url , String verifyType , boolean isVideoEmpty , String photoPath , String videoPath,String lightDiffStr,String lightDiffLux,String luxJudge , final WeReq.WeCallback<GetResultReflectModeResponse> callback){
        if(verifyType.equals("idCard")) {
            RequestParam param = new RequestParam();
            // When isVideoEmpty is true, videoPath is ignored and videoFile stays null; otherwise
            // videoPath is wrapped without checking that the file exists.
            if (isVideoEmpty) {
                param.videoFile = null;
            } else {
                param.videoFile = new File(videoPath);
            }
            // photoPath is required, because the File constructor throws NullPointerException on a
            // null path.
            param.photoFile = new File(photoPath);
            param.lightDiffStr = lightDiffStr;
            param.lightDiffLux = lightDiffLux;
            param.luxJudge = luxJudge;
            // Only this branch appends orderNoForTest to the URL, so url "u" with orderNo "A1"
            // becomes "u?orderNoForTest=A1", and the orderNo is not URL-encoded.
            WeHttp.post(url + "?orderNoForTest=" + param.orderNo).body(param)
                    .execute(GetResultReflectModeResponse.class, callback);
        }else if(verifyType.equals("none")){
            NoneRequestParam param = new NoneRequestParam();
            if (isVideoEmpty) {
                param.videoFile = null;
            } else {
                param.videoFile = new File(videoPath);
            }
            param.photoFile = new File(photoPath);
            param.lightDiffStr = lightDiffStr;
            param.lightDiffLux = lightDiffLux;
            param.luxJudge = luxJudge;
            // Unlike the idCard branch, this posts to the plain url with no query string.
            WeHttp.post(url).body(param)
                    .execute(GetResultReflectModeResponse.class, callback);
        }
    }

    /**
     * Always sends SrcRequestParam whatever the verify type. sourceType and photoString go into
     * the JSON, and the photo and video paths follow the same rules as in requestExec.
     */
    public static void requestSrcExec(String url, String sourceType , String photoString ,  boolean isVideoEmpty , String photoPath , String videoPath,String lightDiffStr,String lightDiffLux,String luxJudge ,final WeReq.WeCallback<GetResultReflectModeResponse> callback){
        SrcRequestParam param = new SrcRequestParam();
        param.sourcePhotoType = sourceType;
        param.sourcePhotoStr = photoString;
        if(isVideoEmpty){
            param.videoFile = null;
        }else{
            param.videoFile = new File(videoPath);
        }
        param.photoFile = new File(photoPath);
        param.lightDiffStr = lightDiffStr;
        param.lightDiffLux = lightDiffLux;
        param.luxJudge = luxJudge;
        WeHttp.post(url).body(param)
                .execute(GetResultReflectModeResponse.class, callback);
    }
}
