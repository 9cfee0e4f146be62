/*
 * Stand-in for the Baidu map SDK's overlayutil TransitRouteOverlay: draws a TransitRouteLine.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.route.TransitRouteLine;

import java.util.List;

public class TransitRouteOverlay extends OverlayManager {

    private TransitRouteLine routeLine;

    public TransitRouteOverlay(BaiduMap map) {
        super(map);
    }

    public void setData(TransitRouteLine line) {
        this.routeLine = line;
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        // A line and end markers only, without the SDK's step nodes.
        return RouteOverlayOptions.of(routeLine);
    }
}
