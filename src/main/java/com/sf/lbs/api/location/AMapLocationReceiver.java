package com.sf.lbs.api.location;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

/**
 * 高德定位接收器.
 */
final class AMapLocationReceiver implements AMapLocationListener {

	private AMapLocator owner;

	AMapLocationReceiver(AMapLocator locator) {
		this.owner = locator;
	}

	@Override
	public final void onLocationChanged(AMapLocation location) {
		// Null fixes and fixes with a non-zero error code are logged and dropped.
		if (location == null) {
			Log.e("com.sf.lbs.api.location", "gd location is null");
		} else if (location.getErrorCode() != 0) {
			Log.w("GDLocation", location.getErrorInfo());
		} else {
			// A fix with the same timestamp as the last accepted one counts as a repeat and is
			// ignored.
			if (owner.lastLocation != null
					&& owner.lastLocation.getTime() == location.getTime()) {
				return;
			}
			owner.lastLocation = location;
			boolean isGps = location.getLocationType() == AMapLocation.LOCATION_TYPE_GPS;

			if (isGps) {
				// Speed is in m/s, and times 3.6 gives km/h. For example, 0.3 m/s is 1.08 km/h,
				// which counts as moving.
				if (location.getSpeed() * 3.6 > 1.0) {// 大于1km/h
					// The option is only pushed again when the target interval differs from the
					// current one, so the client is not reset on every fix.
					if (owner.option.getGPSMoveInterval() != owner.clientOption
							.getInterval()) {
						long inter = owner.option.getGPSMoveInterval();
						owner.option.setIntervalEx(inter);
						owner.client.setLocationOption(owner.buildClientOption());
					}
				} else {
					if (owner.option.getGPStaticInterval() != owner.clientOption
							.getInterval()) {
						long inter = owner.option.getGPStaticInterval();
						owner.option.setIntervalEx(inter);
						owner.client.setLocationOption(owner.buildClientOption());
					}
				}
			} else {
				// Non-GPS fixes always use the network moving interval.
				if (owner.option.getNetMoveInterval() != owner.clientOption
						.getInterval()) {
					long inter = owner.option.getNetMoveInterval();
					owner.option.setIntervalEx(inter);
					owner.client.setLocationOption(owner.buildClientOption());
				}
			}
			synchronized (owner.locations) {
				MapLocation ml = owner.toMapLocation(location);
				// The buffer holds at most 10000 points, and newer fixes are dropped once it is
				// full.
				if (owner.locations.size() < 10000) {
					owner.locations.add(ml);
				}
			}
		}
	}
}
