package com.sf.lbs.api.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.sf.lbs.api.util.CommUtil;

/**
 * 用于接收系统（GPS or Network）位置事件的监听器.
 */
final class SystemLocationListener implements LocationListener {

	private Ex2LocationProvider locator;

	SystemLocationListener(Ex2LocationProvider locator) {
		this.locator = locator;
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		// When GPS is lost, the satellite count is zeroed and the AMap client takes over. When GPS
		// becomes available, the AMap client is stopped again.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			locator.satellites = 0;// 设置卫星数
			if (!locator.amapClient.isStarted()) {// gps不能用的情况下，使用高德
				locator.amapClient.startLocation();
			}
			break;
		case LocationProvider.AVAILABLE:
			locator.satellites = extras.getInt("satellites");
			if (locator.amapClient.isStarted()) {// GPS可以使用后，停止高德
				locator.amapClient.stopLocation();
			}
			break;
		}
	}

	@Override
	public final void onProviderEnabled(String provider) {

	}

	@Override
	public final void onProviderDisabled(String provider) {
		if (!locator.amapClient.isStarted()) {// 如果关闭gps，立即启动高德
			locator.amapClient.startLocation();
		}
	}

	@Override
	public final void onLocationChanged(Location location) {
		MapLocation ml = new MapLocation(location);
		ml.setSatellites(locator.satellites);
		ml.setLocationType(AMapLocation.LOCATION_TYPE_GPS);
		// The raw, unconverted location is handed over before the coordinates are transformed.
		locator.handleRawLocation(location);
		// The transform returns latitude at index 0 and longitude at index 1.
		double[] lac = CommUtil.transform(ml.getLatitude(), ml.getLongitude());
		ml.setLatitude(lac[0]);
		ml.setLongitude(lac[1]);
		MapLocation tml = locator.processLocation(ml);
		locator.lastLocation = tml;// 经过纠偏的最新位置
		synchronized (locator.locations) {
			// Points are added while the size is at most 10000.
			if (locator.locations.size() <= 10000) {
				boolean add = true;
				// After more than defaultInterval has elapsed, the point is always kept. Otherwise
				// a point within 0.000001 degrees of the last stored point is skipped.
				if (locator.getElapsedTime()>locator.defaultInterval) {
					add = true;
				} else {
					if (locator.locations.size() > 0) {
						MapLocation l = locator.locations.get(locator.locations.size()-1);
						add = !CommUtil.isEqual(l.getLongitude(),
								l.getLatitude(), tml.getLongitude(),
								tml.getLatitude(), .000001);
					}
				}
				if (add) {
					locator.locations.add(tml);
				}
			}
		}
	}
}
