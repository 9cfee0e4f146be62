/*
 * Serializable address record with receiver, phone and postcode; getFullAddress joins region,
 * street and detail into one display string.
 */
package com.solrodor.racingcourier.json;

import android.text.TextUtils;

import java.io.Serializable;

/** 地址信息对象*/
public class OAddress implements Serializable {
    private static final long serialVersionUID = -5558983897051999785L;

    public String uuid;

    /** 国家代码*/
    public String country;

    /** 省级*/
    public String province;

    /** 市级*/
    public String city;

    /** 乡/镇*/
    public String region;

    /** 街道，中文构造的地址，比如：北京市……路……门牌号，或 ……中央大厦xx楼xxx号*/
    public String street;

    /** 详细地址，除 国家－省级－市级－乡／镇级 以外的信息*/
    public String detail;

    /** 联系人*/
    public String receiver;

    /** 号码*/
    public String mobile;

    /** 邮政编码*/
    public String zipcode;

    /**
     * Parts are joined with no separator, and region or detail are skipped when empty, so region
     * A, street B and no detail give AB.
     */
    public String getFullAddress() {
        StringBuilder sbFullAddress = new StringBuilder();

        if (!TextUtils.isEmpty(region)) {
            sbFullAddress.append(region);
        }

        sbFullAddress.append(street);

        if (!TextUtils.isEmpty(detail)) {
            sbFullAddress.append(detail);
        }

        return sbFullAddress.toString();
    }
}
