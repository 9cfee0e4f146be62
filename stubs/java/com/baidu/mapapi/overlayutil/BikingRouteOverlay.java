/*
 * Stand-in for the Baidu map SDK's overlayutil BikingRouteOverlay: draws a BikingRouteLine.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.route.BikingRouteLine;

import java.util.List;

public class BikingRouteOverlay extends OverlayManager {

    private BikingRouteLine routeLine;

    public BikingRouteOverlay(BaiduMap map) {
        super(map);
    }

    public void setData(BikingRouteLine line) {
        this.routeLine = line;
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        // A line and end markers only, without the SDK's step nodes.
        return RouteOverlayOptions.of(routeLine);
    }
}
