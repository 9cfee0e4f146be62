/*
 * Routes the result of the ID card recognition request back into the DecodeHandler that issued it,
 * following the same pattern as the bank card path. A non-null success response goes, with its
 * result field, to handleIdCardResponse. A null response sets error code -30000, and a failed
 * request sets 100101 with the request's failure text; either case then calls sendErrorMessage.
 * Elapsed time since idUploadStartTime is logged on both paths.
 */
package com.webank.mbank.ocr.recognize;

import com.webank.mbank.ocr.net.GetIDCardResultFirst;
import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.tools.WLogger;

import java.io.IOException;

class IdCardCallback implements WeReq.WeCallback {
    final DecodeHandler recognizer;

    IdCardCallback(DecodeHandler recognizer) {
        this.recognizer = recognizer;
    }

    public void handleIdCardResult(WeReq weReq, GetIDCardResultFirst.GetIDCardResultFirstResponse baseResponse) {
        WLogger.d("ocrdev",
                "身份证网络传输成功时长为：" + (System.currentTimeMillis() - recognizer.idUploadStartTime));
        if (baseResponse != null) {
            recognizer.handleIdCardResponse(baseResponse, baseResponse.result);
        } else {
            recognizer.ocrSdk.setErrorCode("-30000");
            recognizer.ocrSdk.setErrorMsg("baseResponse is null!");
            //baseResponse is null
            WLogger.i(DecodeHandler.TAG, "baseResponse is null！");
            recognizer.sendErrorMessage();
        }
    }

    @Override
    public void onSuccess(WeReq weReq, Object o) {
        // The response object is cast directly, so the request must be built to produce a
        // GetIDCardResultFirstResponse.
        handleIdCardResult(weReq, (GetIDCardResultFirst.GetIDCardResultFirstResponse) o);
    }

    @Override
    public void onFailed(WeReq weReq, int i, int i2, String s, IOException e) {
        WLogger.d("ocrdev",
                "身份证网络传输返回失败时长为：" + (System.currentTimeMillis() - recognizer.idUploadStartTime));
        //user no net
        recognizer.ocrSdk.setErrorCode("100101");
        recognizer.ocrSdk.setErrorMsg(s);
        recognizer.sendErrorMessage();
    }

    @Override
    public void onStart(WeReq weReq) {
    }

    @Override
    public void onFinish() {
    }
}
