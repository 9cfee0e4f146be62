package com.webank.mbank.ocr.net;

import java.io.Serializable;

/**
 * The server's reading of a bank card; bankcardNoPhoto is the crop of the number as Base64 JPEG.
 */
public class ResultOfBank implements Serializable {
    public String ocrId;
    public String orderNo;
    public String bankcardNo;
    public String bankcardValidDate;
    public String bankcardNoPhoto;
    public String warningCode;
    public String warningMsg;
}
