/*
 * Stand-in for the Baidu bikenavi SDK's BikeNaviLaunchParam: the ends of a bike navigation.
 */
package com.baidu.mapapi.bikenavi.params;

import com.baidu.mapapi.model.LatLng;

public class BikeNaviLaunchParam {

    private LatLng startPt;
    private LatLng endPt;
    private int vehicle;

    public BikeNaviLaunchParam stPt(LatLng point) {
        this.startPt = point;
        return this;
    }

    public BikeNaviLaunchParam endPt(LatLng point) {
        this.endPt = point;
        return this;
    }

    /**
     * The vehicle is kept but never read in this stub: route planning checks only the two points,
     * unlike the SDK, where it selects the kind of bike.
     */
    public BikeNaviLaunchParam vehicle(int vehicle) {
        this.vehicle = vehicle;
        return this;
    }

    public LatLng getStartPt() {
        return startPt;
    }

    public LatLng getEndPt() {
        return endPt;
    }
}
