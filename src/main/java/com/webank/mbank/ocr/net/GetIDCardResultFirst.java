package com.webank.mbank.ocr.net;

import com.webank.mbank.wehttp.WeHttp;
import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.net.BaseResponse;

import java.io.File;

/**
 * The first upload of an ID card side, with no ocrId yet. The image goes as a multipart form
 * with the session fields.
 */
public class GetIDCardResultFirst {

    public static class RequestParam extends Param {
        public String csrfToken;
        public String orderNo;
        public String cardType;
        public File image;

        public RequestParam() {
            this.csrfToken = getCsrfToken();
            this.orderNo = getOrderNo();
            this.cardType = getCardType();
        }
    }

    public static class GetIDCardResultFirstResponse extends BaseResponse<Result> {
    }

    public static void requestExec(String url, File image, WeReq.WeCallback<GetIDCardResultFirstResponse> callback) {
        RequestParam param = new RequestParam();
        param.image = image;
        WeHttp.post(url).body(param).execute(GetIDCardResultFirstResponse.class, callback);
    }
}
