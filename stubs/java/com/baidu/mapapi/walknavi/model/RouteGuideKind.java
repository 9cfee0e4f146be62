/*
 * Stand-in for the Baidu walknavi SDK's RouteGuideKind: the kind of a guidance step. The stand-in
 * engine gives no guidance, so it names no kinds.
 */
package com.baidu.mapapi.walknavi.model;

public enum RouteGuideKind {
}
