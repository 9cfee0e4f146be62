package com.webank.mbank.ocr.net;

import com.webank.normal.net.BaseParam;

/**
 * Process-wide values of the current OCR session, set by WbCloudOcrSDK's login and by the
 * recognizer; each request param copies them when it is built.
 */
public abstract class Param extends BaseParam {
    private static String appId;
    private static String version;
    private static String orderNo;
    private static String csrfToken;
    private static String ocrId;
    private static String cardType;

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        Param.appId = appId;
    }

    public static String getVersion() {
        return version;
    }

    public static void setVersion(String version) {
        Param.version = version;
    }

    public static String getOrderNo() {
        return orderNo;
    }

    public static void setOrderNo(String orderNo) {
        Param.orderNo = orderNo;
    }

    public static String getCsrfToken() {
        return csrfToken;
    }

    public static void setCsrfToken(String csrfToken) {
        Param.csrfToken = csrfToken;
    }

    /**
     * Null until the first card side has been recognized; later uploads send it back.
     */
    public static String getOcrId() {
        return ocrId;
    }

    public static void setOcrId(String ocrId) {
        Param.ocrId = ocrId;
    }

    /**
     * "0" front (portrait side), "1" back (national emblem side).
     */
    public static String getCardType() {
        return cardType;
    }

    public static void setCardType(String cardType) {
        Param.cardType = cardType;
    }
}
