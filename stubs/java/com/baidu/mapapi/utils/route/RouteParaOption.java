/*
 * Stand-in for the Baidu map SDK's RouteParaOption: the ends of a route to show.
 */
package com.baidu.mapapi.utils.route;

import com.baidu.mapapi.model.LatLng;

public class RouteParaOption {

    LatLng startPoint;
    String startName;
    LatLng endPoint;
    String endName;

    public RouteParaOption startPoint(LatLng point) {
        this.startPoint = point;
        return this;
    }

    public RouteParaOption startName(String name) {
        this.startName = name;
        return this;
    }

    public RouteParaOption endPoint(LatLng point) {
        this.endPoint = point;
        return this;
    }

    public RouteParaOption endName(String name) {
        this.endName = name;
        return this;
    }
}
