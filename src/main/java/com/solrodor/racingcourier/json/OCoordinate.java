/*
 * Serializable timed GPS point with its coordinate standard, built empty, from a GpsBean or from
 * explicit values; isValid checks completeness.
 */
package com.solrodor.racingcourier.json;

import com.solrodor.racingcourier.utility.GpsBean;

import java.io.Serializable;
import java.util.Date;

/** 订单的坐标点信息对象*/
public class OCoordinate implements Serializable {
    private static final long serialVersionUID = -6463511744632234877L;

    public String uuid;

    /** 坐标时间*/
    public Date timestamp;

    /** GPS经度*/
    public Double longitude;

    /** GPS纬度*/
    public Double latitude;

    /** 标准*/
    public GpsBean.GpsType standard;

    public OCoordinate() {
    }

    /**
     * A null GpsBean leaves every field null, so the result fails isValid.
     */
    public OCoordinate(GpsBean gpsBean) {
        if (gpsBean != null) {
            this.timestamp = gpsBean.gpsTime;
            this.latitude = gpsBean.latitude;
            this.longitude = gpsBean.longitude;
            this.standard = gpsBean.gpsType;
        }
    }

    public OCoordinate(Date timestamp, Double longitude, Double latitude, GpsBean.GpsType standard) {
        this.timestamp = timestamp;
        this.longitude = longitude;
        this.latitude = latitude;
        this.standard = standard;
    }

    /**
     * True only when timestamp, latitude, longitude and standard are all non-null; the coordinate
     * values themselves are not range-checked.
     */
    public boolean isValid() {
        return timestamp != null
                && latitude != null
                && longitude != null
                && standard != null;
    }
}
