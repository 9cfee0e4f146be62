package com.webank.mbank.ocr.net;

import com.webank.mbank.wehttp.WeHttp;
import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.net.BaseResponse;

import java.io.File;

/**
 * Uploads after the first recognized side send the ocrId back, so both sides join one result.
 * The image goes as a multipart form with the session fields.
 */
public class GetIDCardResultSecond {

    public static class RequestParam extends Param {
        public String csrfToken;
        public String orderNo;
        public String cardType;
        public String ocrId;
        public File image;

        public RequestParam() {
            this.csrfToken = getCsrfToken();
            this.orderNo = getOrderNo();
            this.cardType = getCardType();
            this.ocrId = getOcrId();
        }
    }

    public static class GetIDCardResultSecondResponse extends BaseResponse<Result> {
    }

    public static void requestExec(String url, File image, WeReq.WeCallback<GetIDCardResultSecondResponse> callback) {
        RequestParam param = new RequestParam();
        param.image = image;
        WeHttp.post(url).body(param).execute(GetIDCardResultSecondResponse.class, callback);
    }
}
