/*
 * Turns the result of a login request into a call on the SDK's login listener. It calls
 * onLoginSuccess when the server returns code "0" with a CSRF token, and onLoginFailed with a
 * WbFaceError otherwise. Transport failures use code 21100 and malformed or incomplete responses
 * use 21200, both in the login network domain. Other server codes are passed through in the login
 * server domain. If the listener is null at that moment, the outcome is only logged.
 */
package com.webank.wbcloudfaceverify2.tools;

import android.text.TextUtils;

import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.tools.WLogger;
import com.webank.wbcloudfaceverify2.Request.LoginRequest;
import com.webank.wbcloudfaceverify2.Request.Param;
import com.webank.wbcloudfaceverify2.contants.WbFaceError;

import java.io.IOException;

class LoginCallback implements WeReq.WeCallback {
    /**
     * The Sdk.
     */
    final WbCloudFaceVerifySdk sdk;
    /**
     * Instantiates a new Login callback.
     *
     * @param sdk the sdk
     */
    LoginCallback(WbCloudFaceVerifySdk sdk){
        this.sdk = sdk;
    }

    @Override
    public void onFailed(WeReq weReq, int stateCode, int code, String msg, IOException e) {
        WLogger.e("WbCloudFaceVerifySdk","LoginRequest failed! "+msg);

        // The listener is read from the SDK at callback time, so the listener set when the
        // response arrives is the one that is called.
        if(sdk.loginListener == null) {
            return;
        }
        WbFaceError err = new WbFaceError();
        err.setDomain("WBFaceErrorDomainLoginNetwork");
        err.setCode("21100");
        err.setDesc("网络异常");
        err.setReason("登陆时网络异常，onFail! code="+code+"; msg="+msg);
        sdk.loginListener.onLoginFailed(err);
    }

    @Override
    public void onStart(WeReq weReq) {

    }

    @Override
    public void onSuccess(WeReq weReq, Object o) {
        // The cast relies on the request being built with LoginResponse as its result type.
        LoginRequest.LoginResponse baseResponse = (LoginRequest.LoginResponse) o;
        handleLoginResponse(weReq, baseResponse);
    }

    @Override
    public void onFinish() {

    }

    /**
     * @Description: 处理登录请求返回
     *
     */
    public void handleLoginResponse(WeReq request, LoginRequest.LoginResponse baseResponse) {
        if (baseResponse == null) {
            WLogger.w("WbCloudFaceVerifySdk", "baseResponse is null!");

            if(sdk.loginListener == null) {
                return;
            }
            WbFaceError err = new WbFaceError();
            err.setDomain("WBFaceErrorDomainLoginNetwork");
            err.setCode("21200");
            err.setDesc("网络异常");
            err.setReason("网络异常-baseResponse is null!");
            sdk.loginListener.onLoginFailed(err);
            return;
        }

        String code = baseResponse.code;
        String msg = baseResponse.msg;
        // TextUtils.isEmpty treats both null and "" as missing, so either one reports error 21200.
        if (TextUtils.isEmpty(code)) {
            WLogger.w("WbCloudFaceVerifySdk", "baseResponse.code is null!");

            if(sdk.loginListener == null) {
                return;
            }
            WbFaceError err = new WbFaceError();
            err.setDomain("WBFaceErrorDomainLoginNetwork");
            err.setCode("21200");
            err.setDesc("网络异常");
            err.setReason("网络异常-baseResponse.code is null!");
            sdk.loginListener.onLoginFailed(err);
            return;
        }

        if (code.equals("0")) { //成功
            // The lightDiffType is stored before the token is checked, so the SDK keeps it even
            // when this login then fails for a missing token.
            if(baseResponse.result != null && baseResponse.result.lightDiffType != null){
                WLogger.i("WbCloudFaceVerifySdk", "loginRequest lightDiffType ="+baseResponse.result.lightDiffType);
                sdk.lightDiffType = baseResponse.result.lightDiffType;
            }

            if (baseResponse.csrfToken != null) { //token不空
                // The token is stored globally before the listener check, so it takes effect even
                // when no listener is registered.
                Param.setCsrfToken(baseResponse.csrfToken);
                if(sdk.loginListener == null) {
                    return;
                }
                sdk.loginListener.onLoginSuccess();
            } else {
                WLogger.w("WbCloudFaceVerifySdk", "csrfToken is null!");

                if(sdk.loginListener == null) {
                    return;
                }
                WbFaceError err = new WbFaceError();
                err.setDomain("WBFaceErrorDomainLoginNetwork");
                err.setCode("21200");
                err.setDesc("网络异常");
                err.setReason("网络异常-csrfToken is null!");
                sdk.loginListener.onLoginFailed(err);
            }
        } else { //失败
            WLogger.w("WbCloudFaceVerifySdk", "baseResponse code:" + code + "; Msg: " + msg);
            if(sdk.loginListener == null) {
                return;
            }
            // Any code other than "0", including a non-numeric one, becomes the error code
            // unchanged, and msg is used as both description and reason.
            WbFaceError err = new WbFaceError();
            err.setDomain("WBFaceErrorDomainLoginServer");
            err.setCode(code);
            err.setDesc(msg);
            err.setReason(msg);
            sdk.loginListener.onLoginFailed(err);
        }


    }
}
