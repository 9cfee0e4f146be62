// Stand-in for the Baidu location SDK's BDLocation: one result of a LocationClient, a fix in the
// option's coordinate type or an error (getLocType). Speed is in km/h and, unlike the SDK's
// float, direction and speed are double, as the app reads them.
package com.baidu.location;

import java.io.Serializable;

public class BDLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    int locType;
    String locTypeDescription;
    /** 1 in China (where the coordinates are shifted), 0 outside. */
    int locationWhere;
    double latitude;
    double longitude;
    float radius;
    double altitude;
    double direction;
    double speed;
    int satelliteNumber;
    /** "yyyy-MM-dd HH:mm:ss" in the device's time zone. */
    String time;
    String city;

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public int getLocationWhere() {
        return locationWhere;
    }

    /**
     * A description of the place; this stand-in has none, so it is empty.
     */
    public String getLocationDescribe() {
        return "";
    }

    public float getRadius() {
        return radius;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getDirection() {
        return direction;
    }

    public double getSpeed() {
        return speed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCity() {
        return city;
    }
}
