package com.webank.mbank.ocr.net;

import android.graphics.Bitmap;

/**
 * Bank card result handed to the app, with the card number's crop decoded to a Bitmap.
 */
public class EXBankCardResult {
    public String ocrId;
    public String orderNo;
    public String bankcardNo;
    public String bankcardValidDate;
    public Bitmap bankcardNoPhoto;
    public String warningCode;
    public String warningMsg;

    @Override
    public String toString() {
        return "EXBankCardResult{bankcardNo='" + bankcardNo + "', bankcardValidDate='"
                + bankcardValidDate + "', orderNo='" + orderNo + "', ocrId='" + ocrId
                + "', warningCode='" + warningCode + "', warningMsg='" + warningMsg + "'}";
    }
}
