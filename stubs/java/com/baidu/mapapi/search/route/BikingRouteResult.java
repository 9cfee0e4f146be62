/*
 * Stand-in for the Baidu search SDK's BikingRouteResult: the routes found, or RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class BikingRouteResult extends SearchResult {

    private final List<BikingRouteLine> routeLines = new ArrayList<>();

    BikingRouteResult(BikingRouteLine line) {
        if (line == null) {
            error = ERRORNO.RESULT_NOT_FOUND;
        } else {
            routeLines.add(line);
        }
    }

    public List<BikingRouteLine> getRouteLines() {
        return routeLines;
    }
}
