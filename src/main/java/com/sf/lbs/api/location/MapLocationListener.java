/*
 * Callback through which the client delivers each new location fix.
 */
package com.sf.lbs.api.location;

/**
 * 定位事件监听
 */
public abstract interface MapLocationListener {

	public abstract void onLocationChanged(MapLocation location);
}
