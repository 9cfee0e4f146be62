/*
 * Stand-in for the Baidu map SDK's ItemizedOverlay: a group of marker items put on the map of a
 * MapView, removed together.
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay extends Overlay {

    private final MapView mapView;
    private final List<Overlay> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(null);
        this.mapView = mapView;
    }

    public void addItem(OverlayOptions item) {
        if (mapView != null) {
            items.add(mapView.getMap().addOverlay(item));
        }
    }

    public void removeAll() {
        if (mapView != null) {
            mapView.getMap().removeOverlays(items);
        }
        items.clear();
    }
}
