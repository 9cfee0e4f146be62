/*
 * Stand-in for an obfuscated internal of the Baidu walk/bike navigation SDK: the up and down
 * icon resources of a route guide kind. The stand-in carries none of the SDK's icons, so both
 * ids are 0 (no image).
 */
package com.baidu.platform.comapi.walknavi.g.a;

import com.baidu.mapapi.bikenavi.model.RouteGuideKind;

public class c {

    public static int[] a(RouteGuideKind kind) {
        return new int[] {0, 0};
    }
}
