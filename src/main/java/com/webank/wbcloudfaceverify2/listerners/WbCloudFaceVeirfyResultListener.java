package com.webank.wbcloudfaceverify2.listerners;

import com.webank.wbcloudfaceverify2.contants.WbFaceVerifyResult;

/**
 * 认证的回调
 *
 */
public interface WbCloudFaceVeirfyResultListener {
    /**
     * 完成认证
     * @param result 认证结果
     */
    void onFinish(WbFaceVerifyResult result);


}
