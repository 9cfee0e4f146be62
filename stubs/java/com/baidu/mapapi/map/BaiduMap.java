/*
 * Stand-in for the Baidu map SDK's BaiduMap: nothing is rendered; the map keeps the overlays,
 * location layer, traffic flag and map status it is given, and tells its listeners of status
 * changes. Route results may arrive on another thread, so access is synchronized.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus.Builder().build();
    private MyLocationConfiguration locationConfiguration;
    private MyLocationData locationData;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private OnMapStatusChangeListener statusListener;
    private OnMarkerClickListener markerListener;

    BaiduMap() {
    }

    public synchronized void clear() {
        overlays.clear();
    }

    public synchronized Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlays.add(overlay);
        return overlay;
    }

    synchronized void removeOverlays(List<Overlay> removed) {
        overlays.removeAll(removed);
    }

    public synchronized void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    public synchronized void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public synchronized void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public synchronized boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public synchronized void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public synchronized void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public synchronized void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    /** Moves to the new status at once; what the update leaves unset keeps its current value. */
    public void animateMapStatus(MapStatusUpdate update) {
        OnMapStatusChangeListener listener;
        MapStatus next;
        synchronized (this) {
            next = update.status.over(status);
            status = next;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onMapStatusChangeStart(next);
            listener.onMapStatusChangeFinish(next);
        }
    }
}
