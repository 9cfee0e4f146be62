/*
 * Routes the result of the bank card recognition request back into the DecodeHandler that issued
 * it. A non-null success response goes, with its result field, to handleBankCardResponse. A null
 * response or a failed request instead stores an error code and message on the handler's ocrSdk
 * and then calls sendErrorMessage. Both paths log the time elapsed since bankUploadStartTime, so
 * that field should be set before the request starts.
 */
package com.webank.mbank.ocr.recognize;

import com.webank.mbank.ocr.net.GetBankCardResult;
import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.tools.WLogger;

import java.io.IOException;

class BankCardCallback implements WeReq.WeCallback {

    final DecodeHandler recognizer;

    BankCardCallback(DecodeHandler recognizer) {
        this.recognizer = recognizer;
    }

    public void handleBankCardResult(WeReq weReq, GetBankCardResult.GetBankCardResultResponse baseResponse) {
        WLogger.d("ocrdev",
                "银行卡网络传输成功时长为：" + (System.currentTimeMillis() - recognizer.bankUploadStartTime));
        if (baseResponse != null) {
            recognizer.handleBankCardResponse(baseResponse, baseResponse.result);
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
        handleBankCardResult(weReq, (GetBankCardResult.GetBankCardResultResponse) o);
    }

    @Override
    public void onFailed(WeReq weReq, int i, int i2, String s, IOException e) {
        WLogger.d("ocrdev",
                "银行卡网络传输返回失败时长为：" + (System.currentTimeMillis() - recognizer.bankUploadStartTime));
        //user no net
        recognizer.ocrSdk.setErrorCode("100101");
        // The error code and message are both set before sendErrorMessage runs, so the report
        // carries them.
        recognizer.ocrSdk.setErrorMsg(s);
        WLogger.i(DecodeHandler.TAG, "user no net！");
        recognizer.sendErrorMessage();
    }

    @Override
    public void onStart(WeReq weReq) {
    }

    @Override
    public void onFinish() {
    }
}
