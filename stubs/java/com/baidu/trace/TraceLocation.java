/*
 * Stand-in for the Baidu trace SDK's TraceLocation: an entity's location as the trace service
 * reports it (BD09, time as "yyyy-MM-dd HH:mm:ss"). The stand-in client never receives one.
 */
package com.baidu.trace;

public class TraceLocation {

    private float speed;
    private double radius;
    private double altitude;
    private float direction;
    private double latitude;
    private double longitude;
    private String time;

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
