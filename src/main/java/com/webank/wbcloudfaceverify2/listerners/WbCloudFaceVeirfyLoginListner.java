package com.webank.wbcloudfaceverify2.listerners;

import com.webank.wbcloudfaceverify2.contants.WbFaceError;

/**
 * 认证登录回调
 */
public interface WbCloudFaceVeirfyLoginListner {
    /**
     * 登录接口验证成功
     */
    void onLoginSuccess();

    /**
     * 登录接口验证失败
     * @param error 错误信息
     */
    void onLoginFailed(WbFaceError error);
}
