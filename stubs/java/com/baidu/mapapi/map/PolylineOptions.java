/*
 * Stand-in for the Baidu map SDK's PolylineOptions.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * newOverlay makes a plain Overlay, where the SDK adds a Polyline.
 */
public final class PolylineOptions extends OverlayOptions {

    private int color;
    private int width;
    private List<LatLng> points;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions points(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        return this;
    }
}
