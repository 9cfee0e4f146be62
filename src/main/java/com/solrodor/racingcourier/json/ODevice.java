/*
 * Device record with an optional id, token, platform type and free-form detail and config maps.
 * Three enums give lower-case or coded wire text through toString, and DETAIL_ constants name keys
 * for the detail map.
 */
package com.solrodor.racingcourier.json;

import java.util.Map;

/**
 * 设备信息
 */
public class ODevice {

    /** 设备编号*/
    public String uuid;

    /** 凭证信息*/
    public OToken token;

    /** 设备类型 */
    public DeviceType type;

    /** 设备详细信息*/
    public Map<String, Object> detail;

    /** 设备配置信息 */
    public Map<String, Object> config;

    /**
     * No constructor sets config, which stays null unless assigned; detail keeps the given map
     * reference.
     */
    public ODevice(DeviceType deviceType, Map<String, Object> detail) {
        this.type = deviceType;
        this.detail = detail;
    }

    public ODevice(String uuid, DeviceType deviceType, Map<String, Object> detail) {
        this.uuid = uuid;
        this.type = deviceType;
        this.detail = detail;
    }

    /**
     * Fullest form, also setting the token.
     */
    public ODevice(String uuid, OToken token, DeviceType deviceType, Map<String, Object> detail) {
        this.uuid = uuid;
        this.token = token;
        this.type = deviceType;
        this.detail = detail;
    }

    /** 设备类型: android/ios*/
    public enum DeviceType {
        /**
         * toString returns the text passed in, "android" or "ios", rather than the constant name.
         */
        ANDROID("android"), IOS("ios");
        private String text;
        private DeviceType(String text) {
            this.text = text;
        }

        @Override public String toString() {
            return text;
        }
    }

    /** 渠道类型*/
    public enum ChannelType {
        /**
         * Channel codes: DOWNLOAD prints CH_DL and PRELOAD prints CH_PL.
         */
        DOWNLOAD("CH_DL"), PRELOAD("CH_PL");
        private String text;

        private ChannelType(String text) {
            this.text = text;
        }

        @Override public String toString() {
            return text;
        }
    }

    /** 安装应用方式*/
    public enum InstallType {
        /**
         * Install codes: DOWNLOAD prints 01 and PRELOAD prints 02.
         */
        DOWNLOAD("01"), PRELOAD("02");
        private String text;

        private InstallType(String text) {
            this.text = text;
        }

        @Override public String toString() {
            return text;
        }
    }

    /**
     * Keys for entries in the detail map.
     */
    public static final String DETAIL_IMEI = "imei";
    public static final String DETAIL_IMSI = "imsi";
    public static final String DETAIL_MANUFACTURER = "manufacturer";
    public static final String DETAIL_MODEL = "model";
    public static final String DETAIL_OS_VERSION = "os_version";
    public static final String DETAIL_OS_SDK_VERSION = "os_sdk_version";
    public static final String DETAIL_APP_VERSION = "app_version";
    public static final String DETAIL_APP_VERSION_CODE = "app_version_code";
    public static final String DETAIL_USER_AGENT = "user_agent";
    public static final String DETAIL_INSTALL_TYPE = "install_type";
    public static final String DETAIL_CHANNEL = "channel";
}
