/*
 * Stand-in for the Baidu bikenavi SDK's RouteGuideKind: the kind of a guidance step. The stand-in
 * engine gives no guidance, so it names no kinds.
 */
package com.baidu.mapapi.bikenavi.model;

public enum RouteGuideKind {
}
