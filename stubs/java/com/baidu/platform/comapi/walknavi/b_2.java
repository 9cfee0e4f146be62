/*
 * Stand-in for an obfuscated internal of the Baidu walk/bike navigation SDK (its navigation
 * controller): B() holds the map view the current walk or bike navigation shows, which
 * WalkNavigateHelper/BikeNavigateHelper.onCreate set and quit() clears (null when none).
 */
package com.baidu.platform.comapi.walknavi;

import com.baidu.mapapi.map.MapView;

public class b_2 {

    private static final b_2 INSTANCE = new b_2();

    private final MapHolder mapHolder = new MapHolder();

    public static b_2 a() {
        return INSTANCE;
    }

    public MapHolder B() {
        return mapHolder;
    }

    public static class MapHolder {
        private volatile MapView mapView;

        public MapView a() {
            return mapView;
        }

        public void a(MapView mapView) {
            this.mapView = mapView;
        }
    }
}
