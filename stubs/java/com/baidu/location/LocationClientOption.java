// Stand-in for the Baidu location SDK's LocationClientOption: the mode, interval and coordinate
// type a LocationClient uses.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        /** Network, and GPS when setOpenGps(true). */
        Hight_Accuracy,
        /** Network only. */
        Battery_Saving,
        /** GPS only. */
        Device_Sensors
    }

    LocationMode mode = LocationMode.Hight_Accuracy;
    int scanSpan = 0;
    String coorType = "gcj02";
    boolean openGps = false;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    /**
     * Milliseconds between results; below 1000 the client locates once.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    /**
     * "gcj02" or "bd09ll"; any other value gives the device's WGS84 coordinates.
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** No effect here: the direction is always the fix's bearing. */
    public void setNeedDeviceDirect(boolean need) {
    }

    /** No effect here: there are no place descriptions. */
    public void setIsNeedLocationDescribe(boolean need) {
    }

    /** No effect here: results come every scan span. */
    public void setLocationNotify(boolean notify) {
    }

    /** No effect here: there is no Wi-Fi scan cache. */
    public void setWifiCacheTimeOut(int millis) {
    }

    /** No effect here: the device's fixes are taken as they come. */
    public void setEnableSimulateGps(boolean enable) {
    }
}
