/*
 * Stand-in for the Baidu search SDK's WalkingRouteLine.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.List;

public class WalkingRouteLine extends RouteLine {

    WalkingRouteLine(List<LatLng> wayPoints) {
        super(wayPoints);
    }
}
