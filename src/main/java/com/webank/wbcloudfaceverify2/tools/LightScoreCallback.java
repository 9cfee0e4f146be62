/*
 * Handles the response of a light-score request by copying its androidLightScore string onto the
 * SDK's lightDiffScore field. Failures, a null response and an empty score are only logged. In
 * those cases the field keeps its previous value.
 */
package com.webank.wbcloudfaceverify2.tools;

import android.text.TextUtils;

import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.tools.WLogger;
import com.webank.wbcloudfaceverify2.Request.GetReflcetLightScore;

import java.io.IOException;

class LightScoreCallback implements WeReq.WeCallback {
    /**
     * The Sdk.
     */
    final WbCloudFaceVerifySdk sdk;
    /**
     * Instantiates a new Light score callback.
     *
     * @param sdk the sdk
     */
    LightScoreCallback(WbCloudFaceVerifySdk sdk){
        this.sdk = sdk;
    }

    @Override
    public void onFailed(WeReq weReq, int stateCode, int code, String msg ,IOException e) {
        WLogger.e("WbCloudFaceVerifySdk", "cdn拉取设置信息失败，code="+code+"; msg="+msg);

    }

    @Override
    public void onStart(WeReq weReq) {

    }

    @Override
    public void onSuccess(WeReq weReq, Object o) {
        // The callback must be registered on a request whose result is a GetLightScoreResponse, or
        // this cast throws ClassCastException.
        GetReflcetLightScore.GetLightScoreResponse getLightScoreResponse = (GetReflcetLightScore.GetLightScoreResponse) o;
        handleLightScore(weReq, getLightScoreResponse);
    }

    @Override
    public void onFinish() {

    }

    /**
     * 反光分数
     * @param response
     */
    public void handleLightScore(WeReq request, GetReflcetLightScore.GetLightScoreResponse response) {
        if(response!=null){

            String lightScore = response.androidLightScore;
           // TextUtils.isEmpty treats null and "" alike, so neither overwrites the stored score.
           if(TextUtils.isEmpty(lightScore)){
                WLogger.e("WbCloudFaceVerifySdk", "cdn拉取的lightScore为空！");
            }else{
                WLogger.d("WbCloudFaceVerifySdk", "cdn拉取到的lightScore="+lightScore);
                sdk.lightDiffScore = lightScore;
            }
        }

    }
}
