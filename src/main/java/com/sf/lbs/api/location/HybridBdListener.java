/*
 * Filters Baidu fixes for HybridLocator before caching them in the shared locations list. Null and
 * server-error results are dropped, and a fix with the same time string as lastLocation is
 * ignored. Each new fix becomes lastLocation and is converted by the owner before the duplicate
 * checks below.
 */
package com.sf.lbs.api.location;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.sf.lbs.api.util.CommUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 百度监听器，包含百度gps与网络定位
 */
final class HybridBdListener implements BDLocationListener {
	// owner
	private HybridLocator owner;

	HybridBdListener(HybridLocator owner) {
		this.owner = owner;
	}

	/**
	 * 监听器监听百度定位结果
	 */
	@Override
	public final void onReceiveLocation(BDLocation location) {
		// locate failed
		if (location == null) {
			Log.e("location", "bd location is null");
			return;
		}
		if (BDLocation.TypeServerError == location.getLocType()) {
			Log.w("location", location.getLocType() + "");
			return;
		}
		// After a gap longer than defaultInterval, the fix is restamped with the current time so
		// that its stale time string is not taken as unchanged.
		if (owner.getTimeSinceLastFix() > owner.defaultInterval) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			location.setTime(format.format(new Date()));
		}
		// get last location
		if (owner.lastLocation != null
				&& owner.lastLocation.getTime().equalsIgnoreCase(
						location.getTime())) {
			Log.d("location", "no change");
			return;
		}

		// set the latest location
		owner.lastLocation = location;

		// convert location and add it to list
		MapLocation mLocation = owner.convertLocation(location);
		boolean isAdd = true;// add flag
		synchronized (owner.locations) {
			// compare with the last cached location
			if (owner.locations.size() > 0) {
				MapLocation lastLoc = owner.locations.get(owner.locations
						.size() - 1);
				long timeDelta = mLocation.getTime() - lastLoc.getTime();
				// A cached GPS point suppresses a Baidu fix that arrives less than one interval
				// later; for example, with a 5000 ms interval a fix 3000 ms after it is skipped.
				// Otherwise, coordinates equal within 1E-6 are skipped.
				if (1 == lastLoc
						.getLocationType()
						&& timeDelta < owner.option.getInterval()) {
					isAdd = false;
				} else {
					// ignore small changes
					if (CommUtil.isEqual(mLocation.getLongitude(),
							mLocation.getLatitude(), lastLoc.getLongitude(),
							lastLoc.getLatitude(), 1E-6)) {
						isAdd = false;
					}
				}
			}
			// add to provider
			if (isAdd) {
				owner.locations.add(mLocation);
			}
		}

	}
}
