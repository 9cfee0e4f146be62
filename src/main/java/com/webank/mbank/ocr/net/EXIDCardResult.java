/*
 * A plain Serializable holder of the recognized ID card fields; toString lists every field except
 * sign.
 */
package com.webank.mbank.ocr.net;

import java.io.Serializable;

/**
 * ID card result handed to the app: both sides' fields and the paths of the two saved images.
 */
public class EXIDCardResult implements Serializable {
    public String frontFullImageSrc;
    public String backFullImageSrc;
    public String name;
    public String sex;
    public String nation;
    public String birth;
    public String address;
    public String cardNum;
    public String office;
    public String validDate;
    public String sign;
    public String orderNo;
    public String ocrId;
    public String warning;

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes.
        return "EXIDCardResult{name='" + name + "', sex='" + sex + "', nation='" + nation
                + "', birth='" + birth + "', address='" + address + "', cardNum='" + cardNum
                + "', office='" + office + "', validDate='" + validDate + "', orderNo='" + orderNo
                + "', ocrId='" + ocrId + "', warning='" + warning + "', frontFullImageSrc='"
                + frontFullImageSrc + "', backFullImageSrc='" + backFullImageSrc + "'}";
    }
}
