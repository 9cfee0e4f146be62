/*
 * Serializable staff record with identity, status, push tags, a summary and a string attribute
 * map. ATTR_ constants name the map keys, getAttrValue and setAttrValue read and write it, and
 * hasBindSFPay checks one of them.
 */
package com.solrodor.racingcourier.json;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 员工信息对象*/
public class ODriver implements Serializable {

    private static final long serialVersionUID = 1578768109312577128L;

    /**
     * Empty constructor, leaving every field null.
     */
    public ODriver() {

    }

    /**
     * Sets only mobile and password; other fields stay null.
     */
    public ODriver(String mobile, String password) {
        this.mobile = mobile;
        this.password = password;
    }

    /**
     * Keeps the given attribute map itself, so later setAttrValue calls write into the caller's
     * map.
     */
    public ODriver(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /** 员工UUID*/
    public String uuid;

    /** 状态*/
    public DriverStatusType status;

    /** 移动电话号码*/
    public String mobile;

    /** 姓名*/
    public String name;

    /** 别名*/
    public String alias;

    /** 头像*/
    public String avatar;

    /** 密码*/
    public String password;

    /** 推送标签*/
    public ArrayList<String> push_tags;

    /** 员工状态*/
    public enum DriverStatusType {
        /** 初始状态，求职中*/
        INIT("INIT"),

        /** 待审核、审核不通过*/
        NO_AUDITS("NO_AUDITS"),

        /** 通过审核*/
        AUDITS_PASSED("AUDITS_PASSED"),

        /** 已签约*/
        SUBSCRIBED("SUBSCRIBED"),

        /** 未出工*/
        NON_ATTENDANCE("NON_ATTENDANCE"),

        /** 无单*/
        NO_OFFER("NO_OFFER"),

        /** 营业中*/
        ONLINE("ONLINE"),

        /** 已签退*/
        OFFLINE("OFFLINE"),

        /** 待营业*/
        READY("READY"),

        /** 暂停营业*/
        DISABLED("DISABLED");

        /**
         * Wire text for the status; each constant passes its own name, so toString matches name().
         */
        private String text;

        DriverStatusType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** 汇总信息*/
    public ODriverSummary summary;

    /** 员工信息项*/
    public static final String ATTR_AUTHORITY = "authority";

    /**
     * Keys for the attributes map, read through getAttrValue and written through setAttrValue.
     */
    public static final String ATTR_BIRTH = "birth";

    public static final String ATTR_NATION = "nation";

    public static final String ATTR_CITY = "city";

    public static final String ATTR_IDCARD = "idcard";

    public static final String ATTR_NAME = "name";

    public static final String ATTR_SEX = "sex";

    public static final String ATTR_LIVE_RATE = "liveRate";

    public static final String ATTR_VALIDATE = "validDate";

    public static final String ATTR_FRONT_IDCARD = "front_idcard";

    public static final String ATTR_BACK_IDCARD = "back_idcard";

    public static final String ATTR_ADDRESS = "address";

    public static final String ATTR_DRIVER_LICENSE = "driver_license";

    public static final String ATTR_VEHICLE_UUID = "vehicle_uuid";

    public static final String ATTR_VEHICLE_TYPE = "vehicle_type";

    public static final String ATTR_INVITATION_CODE = "invitation_code";

    public static final String ATTR_SFPAY_CERT_NAME = "sfpay_cert_name";

    public static final String ATTR_SFPAY_CERT_NO = "sfpay_cert_no";

    public static final String ATTR_SFPAY_ACCOUNT = "sfpay_account";

    public static final String ATTR_SFPAY_CERT_TYPE = "sfpay_cert_type";

    public static final String ATTR_LIFNR = "lifnr";

    public static final String ATTR_CORP_CODE = "corpCode";

    public static final String ATTR_NAVIGATION_TYPE = "navigation_type";

    public static final String ATTR_SIN = "gboss_is_sin";

    /**
     * Counts and an average grade; all default to 0 when unset.
     */
    public static class ODriverSummary implements Serializable {
        private static final long serialVersionUID = 2751000634459839052L;

        /** 累计业绩（整数）*/
        public int total;

        /** 累计点评*/
        public int commented;

        /** 五星级好评*/
        public int five_star;

        /** 曾受到的评论*/
        public int rated;

        /** 平均分*/
        public float grade;

    }

    /**　员工信息*/
    public Map<String, String> attributes;

    /**
     * toString gives lower-case male or female rather than the constant name.
     */
    public enum Sex {
        MALE("male"), FEMALE("female");
        private String text;

        private Sex(String text) {
            this.text = text;
        }

        @Override public String toString() {
            return text;
        }
    }

    /**
     * A missing key or map gives an empty string, though a key stored with a null value still
     * returns null.
     */
    public String getAttrValue(String key) {
        if (attributes != null) {
            return attributes.containsKey(key) ? attributes.get(key) : "";
        } else {
            return "";
        }
    }

    /**
     * Creates a HashMap on first write, so a driver built without attributes can still take
     * values; an existing key is overwritten.
     */
    public void setAttrValue(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    /**
     * True when the ATTR_SFPAY_ACCOUNT attribute is non-empty; a missing key or map gives false
     * via getAttrValue's empty string.
     */
    public boolean hasBindSFPay() {
        return !TextUtils.isEmpty(getAttrValue(ATTR_SFPAY_ACCOUNT));
    }
}
