package com.webank.mbank.ocr.net;

import java.io.Serializable;

/**
 * The server's reading of one ID card side. The front fills name to idcard, the back authority
 * and validDate.
 */
public class Result implements Serializable {
    public String ocrId;
    public String name;
    public String sex;
    public String nation;
    public String birth;
    public String address;
    public String idcard;
    public String authority;
    public String validDate;
    public String sign;
    public String orderNo;
    public String warning;
}
