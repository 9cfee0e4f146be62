/*
 * Stand-in for the Baidu bikenavi SDK's BikeRouteDetailInfo (the stand-in engine sends none).
 */
package com.baidu.mapapi.bikenavi.model;

public class BikeRouteDetailInfo {
}
