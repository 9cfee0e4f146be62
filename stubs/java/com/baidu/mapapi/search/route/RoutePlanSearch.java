/*
 * Stand-in for the Baidu search SDK's RoutePlanSearch: with no route service here, a route is
 * the straight leg from the start node to the end node, with its length. Like the SDK, the
 * result reaches the listener on another thread; after destroy() no result is delivered.
 * A node without a location gives RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class RoutePlanSearch {

    private volatile OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final List<LatLng> legs = legs(option.from, option.to);
        deliver(l -> l.onGetDrivingRouteResult(
                new DrivingRouteResult(legs == null ? null : new DrivingRouteLine(legs))));
        return true;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        final List<LatLng> legs = legs(option.from, option.to);
        deliver(l -> l.onGetWalkingRouteResult(
                new WalkingRouteResult(legs == null ? null : new WalkingRouteLine(legs))));
        return true;
    }

    public boolean bikingSearch(BikingRoutePlanOption option) {
        final List<LatLng> legs = legs(option.from, option.to);
        deliver(l -> l.onGetBikingRouteResult(
                new BikingRouteResult(legs == null ? null : new BikingRouteLine(legs))));
        return true;
    }

    public boolean transitSearch(TransitRoutePlanOption option) {
        final List<LatLng> legs = legs(option.from, option.to);
        deliver(l -> l.onGetTransitRouteResult(
                new TransitRouteResult(legs == null ? null : new TransitRouteLine(legs))));
        return true;
    }

    public void destroy() {
        listener = null;
    }

    private static List<LatLng> legs(PlanNode from, PlanNode to) {
        if (from == null || to == null || from.location == null || to.location == null) {
            return null;
        }
        return Arrays.asList(from.location, to.location);
    }

    private void deliver(final Consumer<OnGetRoutePlanResultListener> call) {
        Thread thread = new Thread(() -> {
            OnGetRoutePlanResultListener l = listener;
            if (l != null) {
                call.accept(l);
            }
        }, "RoutePlanSearch");
        thread.setDaemon(true);
        thread.start();
    }
}
