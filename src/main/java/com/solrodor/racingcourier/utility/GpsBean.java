/*
 * A serializable location record with nullable fields, tagged with the coordinate system its
 * latitude and longitude are in. convertTo changes the coordinates in place to another system
 * using the GpsUtils conversions and updates the tag only when a conversion ran.
 */
package com.solrodor.racingcourier.utility;

import java.io.Serializable;
import java.util.Date;

public class GpsBean implements Serializable {

    /**
     * version
     */
    private static final long serialVersionUID = 8024538831374612499L;

    /**
     * 纬度
     */
    public Double latitude = null;
    /**
     * 经度
     */
    public Double longitude = null;
    /**
     * 定位时间
     */
    public Date gpsTime = null;
    /**
     * 海拔
     */
    public Double altitude = null;

    /**
     * 进入方向
     */
    public Double direction = null;
    /**
     * 速度
     */
    public Double speed = null;
    /**
     * 坐标描述
     */
    public String address = null;
    /**
     * 精确度
     */
    public Integer radius = null;

    public GpsType gpsType;

    /**
     * 城市
     */
    public String city = null;

    public GpsBean() {
    }

    /**
     * gpsType stays null here, and convertTo needs a non-null type before it is called.
     */
    public GpsBean(double latitude2, double longitude2) {
        this.latitude = latitude2;
        this.longitude = longitude2;
    }

    public GpsBean(double latitude, double longitude, GpsType gpsType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsType = gpsType;
    }

    public GpsBean(double latitude, double longitude, String gpsTime, GpsType gpsType) {
        this.latitude = latitude;
        this.longitude = longitude;
        // The time string is turned into a Date by Utilities.getFormattedDate.
        this.gpsTime = Utilities.getFormattedDate(gpsTime);
        this.gpsType = gpsType;
    }

    public GpsBean(double latitude, double longitude, Date gpsTime, GpsType gpsType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsTime = gpsTime;
        this.gpsType = gpsType;
    }

    public GpsBean(double latitude, double longitude, Date gpsTime, GpsType gpsType, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsTime = gpsTime;
        this.gpsType = gpsType;
        // Only this constructor falls back to BD09LL when no type is given.
        if (this.gpsType == null) {
            this.gpsType = GpsType.BD09LL;
        }
        this.address = address;
    }

    /**
     * Switches on the target system and then on the current one. Switching on a null gpsType
     * throws NullPointerException, and null coordinates fail when unboxed. Example: a GCJ02 bean
     * converted to BD09LL uses gcj02_To_Bd09; a WGS84 bean converted to WGS84 hits default and is
     * left unchanged.
     */
    public void convertTo(GpsType gpsType) {
        double[] result = null;
        switch (gpsType) {
            case BD09LL:
                switch (this.gpsType) {
                    case GCJ02:
                        result = GpsUtils.gcj02_To_Bd09(this.latitude, this.longitude);
                        break;
                    case WGS84:
                        result = GpsUtils.wgs84_To_Bd09(this.latitude, this.longitude);
                        break;
                    default:
                        break;
                }
                break;
            case GCJ02:
                switch (this.gpsType) {
                    case BD09LL:
                        result = GpsUtils.bd09_To_Gcj02(this.latitude, this.longitude);
                        break;
                    case WGS84:
                        result = GpsUtils.wgs84_To_Gcj02(this.latitude, this.longitude);
                        break;
                    default:
                        break;
                }
                break;
            case WGS84:
                switch (this.gpsType) {
                    case BD09LL:
                        result = GpsUtils.bd09_To_wgs84(this.latitude, this.longitude);
                        break;
                    case GCJ02:
                        result = GpsUtils.gcj02_To_wgs84(this.latitude, this.longitude);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        if (result != null) {
            // Index 0 of the result is read as latitude and index 1 as longitude.
            this.latitude = result[0];
            this.longitude = result[1];
            this.gpsType = gpsType;
        }
    }

    @Override
    public String toString() {
        // Gives "lat,lon,time,TYPE", and any null field prints as "null".
        return this.latitude + "," + this.longitude + "," + this.gpsTime + "," + this.gpsType;
    }

    public enum GpsType {
        WGS84("WGS84"), GCJ02("GCJ02"), BD09LL("BD09LL");
        private String text;
        GpsType(String text) {
            this.text = text;
        }
        @Override
        public String toString() {
            return this.text;
        }
    }

}
