/*
 * Holds session values in static fields shared by every request-parameter class, with a static
 * getter and setter for each. Request parameters copy these values in their constructors, so the
 * setters must run before a request is built. A value changed later affects only requests built
 * afterwards. updateDeviceInfo is the one method that changes a value based on its current
 * contents.
 */
package com.webank.wbcloudfaceverify2.Request;

import com.webank.normal.net.BaseParam;
import com.webank.normal.tools.WLogger;

public abstract class Param extends BaseParam {
    /**
     * All fields start null, and each getter returns null until its matching setter is called.
     */
    private static String appId = null;
    private static String compareMode = null;
    private static String deviceInfo = null;
    private static String version = null;
    private static String orderNo = null;
    private static String bizeSeqNo = null;
    private static String csrfToken = null;
    private static String clinetIp = null;
    private static String name = null;
    private static String idType = null;
    private static String idNo = null;
    public static String getAppId() {
        return appId;
    }

    public static String getBizeSeqNo() {
        return bizeSeqNo;
    }

    public static String getClinetIp() {
        return clinetIp;
    }

    public static String getCompareMode() {
        return compareMode;
    }

    public static String getCsrfToken() {
        return csrfToken;
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    public static String getIdNo() {
        return idNo;
    }

    public static String getIdType() {
        return idType;
    }

    public static String getName() {
        return name;
    }

    public static String getOrderNo() {
        return orderNo;
    }

    public static String getVersion() {
        return version;
    }

    public static void setAppId(String appId) {
        Param.appId = appId;
    }

    public static void setBizeSeqNo(String bizeSeqNo) {
        Param.bizeSeqNo = bizeSeqNo;
    }

    public static void setClinetIp(String clinetIp) {
        Param.clinetIp = clinetIp;
    }

    public static void setCompareMode(String compareMode) {
        Param.compareMode = compareMode;
    }

    public static void setCsrfToken(String csrfToken) {
        Param.csrfToken = csrfToken;
    }

    public static void setDeviceInfo(String deviceInfo) {
        Param.deviceInfo = deviceInfo;
    }

    public static void setIdNo(String idNo) {
        Param.idNo = idNo;
    }

    public static void setIdType(String idType) {
        Param.idType = idType;
    }

    public static void setName(String name) {
        Param.name = name;
    }

    public static void setOrderNo(String orderNo) {
        Param.orderNo = orderNo;
    }

    public static void setVersion(String version) {
        Param.version = version;
    }

    /**
     * Appends liveImageInfo unless deviceInfo already contains the substring "liveImage", and
     * returns deviceInfo either way. For example, "dev" plus ";liveImage=1" gives
     * "dev;liveImage=1", and a second call leaves it unchanged. If liveImageInfo itself lacks
     * "liveImage", each call appends it again.
     */
    public static String updateDeviceInfo(String liveImageInfo){
        // deviceInfo must be set first, because calling contains on a null deviceInfo throws
        // NullPointerException.
        if(deviceInfo.contains("liveImage")){
            WLogger.e("Param" , "already has liveImage info!No need to add!");
            WLogger.d("Param" , "deviceInfo=" + deviceInfo);
        }else{
            WLogger.d("Param", "before deviceInfo=" + deviceInfo);
            WLogger.d("Param", "add liveImage info");
            deviceInfo += liveImageInfo;
            WLogger.d("Param" , "after deviceInfo=" + deviceInfo);
        }
        return deviceInfo;
    }


}
