/*
 * Stand-in for the Baidu search SDK's RouteLine: a route as its way points, with its length in
 * metres (the sum of the great-circle legs between them).
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteLine {

    private static final double EARTH_RADIUS = 6371000;

    private final List<LatLng> wayPoints;
    private final int distance;

    protected RouteLine(List<LatLng> wayPoints) {
        this.wayPoints = Collections.unmodifiableList(new ArrayList<>(wayPoints));
        double metres = 0;
        for (int i = 1; i < wayPoints.size(); i++) {
            metres += legLength(wayPoints.get(i - 1), wayPoints.get(i));
        }
        this.distance = (int) Math.round(metres);
    }

    private static double legLength(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public int getDistance() {
        return distance;
    }

    public List<LatLng> getWayPoints() {
        return wayPoints;
    }
}
