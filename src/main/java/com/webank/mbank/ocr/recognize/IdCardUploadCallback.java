/*
 * Handles the reply to the ID card upload made when an ocrId is already stored. A non-null
 * response goes to DecodeHandler.handleIdCardResponse. A null response or a network failure sets
 * an error code and message on the SDK and sends DecodeHandler's error message.
 */
package com.webank.mbank.ocr.recognize;

import com.webank.mbank.ocr.net.GetIDCardResultSecond;
import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.tools.WLogger;

import java.io.IOException;

class IdCardUploadCallback implements WeReq.WeCallback<GetIDCardResultSecond.GetIDCardResultSecondResponse> {
    private final DecodeHandler decodeHandler;

    IdCardUploadCallback(DecodeHandler decodeHandler) {
        this.decodeHandler = decodeHandler;
    }

    @Override
    public void onFailed(WeReq weReq, int statusCode, int errorCode, String errorDesc, IOException e) {
        long idUploadEnd = System.currentTimeMillis();
        WLogger.d("vicjilin", "身份证网络传输返回失败时长为：" + (idUploadEnd - decodeHandler.idUploadStartTime));
        decodeHandler.ocrSdk.setErrorCode("100101");
        decodeHandler.ocrSdk.setErrorMsg(errorDesc);
        decodeHandler.sendErrorMessage();
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onSuccess(WeReq weReq, GetIDCardResultSecond.GetIDCardResultSecondResponse rsp) {
        handleResponse(weReq, rsp);
    }

    /**
     * The response serves both as the BaseResponse and as the holder of the result; a null
     * response is recorded as "-30000".
     */
    private void handleResponse(WeReq weReq, GetIDCardResultSecond.GetIDCardResultSecondResponse rsp) {
        long idUploadEnd = System.currentTimeMillis();
        WLogger.d("vicjilin", "身份证网络传输成功时长为：" + (idUploadEnd - decodeHandler.idUploadStartTime));

        if (rsp != null) {
            //处理识别结果并通过Handler通知
            decodeHandler.handleIdCardResponse(rsp, rsp.result);
        } else {
            //网络请求结果为空
            decodeHandler.ocrSdk.setErrorCode("-30000");
            decodeHandler.ocrSdk.setErrorMsg("baseResponse is null!");
            WLogger.i(DecodeHandler.TAG, "baseResponse is null！");
            decodeHandler.sendErrorMessage();
        }
    }

    @Override
    public void onStart(WeReq weReq) {

    }

}
