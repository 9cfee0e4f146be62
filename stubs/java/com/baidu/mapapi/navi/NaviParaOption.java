/*
 * Stand-in for the Baidu map SDK's NaviParaOption: start and end of a navigation.
 */
package com.baidu.mapapi.navi;

import com.baidu.mapapi.model.LatLng;

public class NaviParaOption {

    LatLng startPoint;
    LatLng endPoint;

    public NaviParaOption startPoint(LatLng point) {
        this.startPoint = point;
        return this;
    }

    public NaviParaOption endPoint(LatLng point) {
        this.endPoint = point;
        return this;
    }
}
