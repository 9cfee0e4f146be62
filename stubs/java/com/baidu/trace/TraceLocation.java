/*
 * Stand-in for the Baidu trace SDK's TraceLocation: an entity's location as the trace service
 * reports it (BD09, time as "yyyy-MM-dd HH:mm:ss", speed in km/h), here the device's fix.
 */
package com.baidu.trace;

import com.baidu.location.BDLocation;

public class TraceLocation {

    private float speed;
    private double radius;
    private double altitude;
    private float direction;
    private double latitude;
    private double longitude;
    private String time;

    TraceLocation(BDLocation fix) {
        speed = (float) fix.getSpeed();
        radius = fix.getRadius();
        altitude = fix.getAltitude();
        direction = (float) fix.getDirection();
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        time = fix.getTime();
    }

    public float getSpeed() {
        return speed;
    }

    public double getRadius() {
        return radius;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getDirection() {
        return direction;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTime() {
        return time;
    }
}
