/*
 * Stand-in for the Baidu search SDK's MassTransitRouteResult (the stand-in search makes none).
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class MassTransitRouteResult extends SearchResult {
}
