/*
 * Stand-in for the Baidu walknavi SDK's WalkNaviLaunchParam: the ends of a walk navigation.
 */
package com.baidu.mapapi.walknavi.params;

import com.baidu.mapapi.model.LatLng;

public class WalkNaviLaunchParam {

    private LatLng startPt;
    private LatLng endPt;

    public WalkNaviLaunchParam stPt(LatLng point) {
        this.startPt = point;
        return this;
    }

    public WalkNaviLaunchParam endPt(LatLng point) {
        this.endPt = point;
        return this;
    }

    public LatLng getStartPt() {
        return startPt;
    }

    public LatLng getEndPt() {
        return endPt;
    }
}
