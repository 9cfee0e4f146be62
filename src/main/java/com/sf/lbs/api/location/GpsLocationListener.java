/*
 * Receives platform GPS fixes for HybridLocator and switches the Baidu client off while GPS is
 * available, and back on when GPS is lost or disabled. Each fix is tagged type 1 with the owner's
 * satellite count and fed to updateMovingState. It is then converted by CommUtil.transform,
 * wrapped by buildExLocation and stored as lastMapLocation before it may be appended to the shared
 * locations list.
 */
package com.sf.lbs.api.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.sf.lbs.api.util.CommUtil;

/**
 * GPS定位监听器
 */
final class GpsLocationListener implements LocationListener {
	private HybridLocator owner;

	GpsLocationListener(HybridLocator owner) {
		this.owner = owner;
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			owner.satelliteCount = 0;
			if (!owner.client.isStarted()) {
				owner.client.start();
			}
			break;
		// The Baidu client is stopped while GPS reports AVAILABLE, so both sources do not run at
		// once.
		case LocationProvider.AVAILABLE:
			// update satellite count
			owner.satelliteCount = extras
					.getInt("satellites");
			if (owner.client.isStarted()) {
				owner.client.stop();
			}
			break;
		}

	}

	@Override
	public final void onProviderEnabled(String provider) {

	}

	@Override
	public final void onProviderDisabled(String provider) {
		if (!owner.client.isStarted()) {
			owner.client.start();
		}
	}

	@Override
	public final void onLocationChanged(Location location) {
		MapLocation mLocation = new MapLocation(location);
		mLocation.setSatellites(owner.satelliteCount);
		mLocation.setLocationType(1);

		// update moving state
		owner.updateMovingState(location);
		// adjust location
		double[] pos = CommUtil.transform(mLocation.getLatitude(),
				mLocation.getLongitude());
		// transform returns latitude at index 0 and longitude at index 1.
		mLocation.setLatitude(pos[0]);
		mLocation.setLongitude(pos[1]);
		// construct new location
		MapLocation exLoc = owner.buildExLocation(mLocation);
		// enable the location
		owner.lastMapLocation = exLoc;
		synchronized (owner.locations) {
			// Above 10000 cached points the fix is dropped, though lastMapLocation has already
			// been replaced.
			if (owner.locations.size() > 10000) {
				return;
			}
			boolean isAdd = true;
			// Because lastMapLocation was just set to this fix, the gap is measured from this
			// fix's own time. Otherwise the fix is skipped when its coordinates match the last
			// cached point within 1E-6.
			if (owner.getTimeSinceLastFix() > owner.defaultInterval) {
				isAdd = true;
			} else if (owner.locations.size() > 0) {
				MapLocation lastLoc = owner.locations
						.get(owner.locations.size() - 1);
				// ignore small changes
				if (CommUtil.isEqual(lastLoc.getLongitude(),
						lastLoc.getLatitude(), exLoc.getLongitude(),
						exLoc.getLatitude(), 1E-6)) {
					isAdd = false;
				}
			}
			if (isAdd) {
				owner.locations.add(exLoc);
			}
		}
	}

}
