package com.sf.lbs.api.location;

import android.location.GpsSatellite;
import android.location.GpsStatus;

import java.util.Iterator;

/**
 * GPS状态监听器，用于计算参与定位的卫星数.
 */
final class GpsStatusListener2 implements GpsStatus.Listener {

	private Ex2LocationProvider locator;

	GpsStatusListener2(Ex2LocationProvider locator) {
		this.locator = locator;
	}

	@Override
	public final void onGpsStatusChanged(int event) {
		// If no status is available, the satellite count is reset to 0.
		GpsStatus status = locator.locationManager.getGpsStatus(null);
		if (status == null) {
			locator.satellites = 0;
			return;
		}

		if (GpsStatus.GPS_EVENT_SATELLITE_STATUS == event) {
			int maxSatellites = status.getMaxSatellites();
			Iterator<GpsSatellite> it = status.getSatellites().iterator();
			int count = 0;
			// Only satellites used in the fix are counted, up to the reported maximum.
			while (it.hasNext() && count < maxSatellites) {
				if (it.next().usedInFix()) {
					count++;
				}
			}
			// 设置参与定位的卫星数
			locator.satellites = count;
		} else {
			// Events other than satellite status and stop leave the count unchanged.
			if (GpsStatus.GPS_EVENT_STOPPED == event) {
				// 设置卫星数
				locator.satellites = 0;
			}
		}
	}
}
