/*
 * Each requestExec builds a fresh RequestParam that copies the current csrf token and order number
 * from Param, attaches the file, and posts it as the body to the given url; the callback gets the
 * parsed GetBankCardResultResponse.
 */
package com.webank.mbank.ocr.net;

import com.webank.mbank.wehttp.WeHttp;
import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.net.BaseResponse;

import java.io.File;

/**
 * Uploads a bank card image (already turned upright) as a multipart form with the session fields.
 */
public class GetBankCardResult {

    public static class RequestParam extends Param {
        public String csrfToken;
        public String orderNo;
        public File image;

        public RequestParam() {
            // Read at construction, so a token set afterwards is not seen by this instance.
            this.csrfToken = getCsrfToken();
            this.orderNo = getOrderNo();
        }
    }

    public static class GetBankCardResultResponse extends BaseResponse<ResultOfBank> {
    }

    public static void requestExec(String url, File image, WeReq.WeCallback<GetBankCardResultResponse> callback) {
        RequestParam param = new RequestParam();
        param.image = image;
        WeHttp.post(url).body(param).execute(GetBankCardResultResponse.class, callback);
    }
}
