/*
 * Stand-in for the Baidu search SDK's BikingRouteLine.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.List;

public class BikingRouteLine extends RouteLine {

    BikingRouteLine(List<LatLng> wayPoints) {
        super(wayPoints);
    }
}
