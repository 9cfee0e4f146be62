package com.sf.lbs.api.location;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

/**
 * 百度监听器，包含百度gps与网络定位
 */
final class BaiduLocationListener implements BDLocationListener {
	// owner
	private BaiduLocator owner;

	BaiduLocationListener(BaiduLocator owner) {
		this.owner = owner;
	}
	@Override
	public final void onReceiveLocation(BDLocation location) {
		// locate failed
		if (location == null) {
			Log.e("BDLocation", "bd location is null");
			return;
		}
		// Server errors are dropped without updating lastLocation.
		if (BDLocation.TypeServerError == location.getLocType()) {
			Log.e("BDLocation", location.getLocationDescribe());// 位置语义化信息
			return;
		}
		// get last location
		if (owner.lastLocation != null
				&& owner.lastLocation.getTime().equalsIgnoreCase(
						location.getTime())) {
			// A fix with the same time string as the last accepted one counts as a repeat and is
			// dropped.
			Log.i("BDLocation", "No change");
			return;
		}
		// set the latest location
		owner.lastLocation = location;
		// adjust the interval
		owner.adjustInterval(location);
		// convert location and add it to list
		synchronized (owner.locations) {
			// convert location
			MapLocation mLocation = owner.convertLocation(location);
			// add to provider
			if (owner.locations.size() < 10000) {
				// Once 10000 points are queued, new fixes are dropped.
				owner.locations.add(mLocation);
			}
		}
	}
}
