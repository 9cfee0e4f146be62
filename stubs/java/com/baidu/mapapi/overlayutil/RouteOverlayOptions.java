/*
 * Part of the stand-in for the Baidu map SDK's overlayutil route overlays: the overlays that draw
 * a route, its way points as a line and markers at its start and end.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.ArrayList;
import java.util.List;

final class RouteOverlayOptions {

    private static final int LINE_COLOR = 0xFF3A8DEE;
    private static final int LINE_WIDTH = 10;

    static List<OverlayOptions> of(RouteLine line) {
        List<OverlayOptions> options = new ArrayList<>();
        if (line == null || line.getWayPoints().isEmpty()) {
            return options;
        }
        List<LatLng> points = line.getWayPoints();
        options.add(new PolylineOptions().color(LINE_COLOR).width(LINE_WIDTH).points(points));
        options.add(new MarkerOptions().position(points.get(0)));
        options.add(new MarkerOptions().position(points.get(points.size() - 1)));
        return options;
    }
}
