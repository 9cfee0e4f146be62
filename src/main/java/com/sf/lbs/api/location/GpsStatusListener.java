/*
 * Keeps HybridLocator.satelliteCount equal to the number of satellites used in the current fix,
 * and resets it to zero when GPS stops or no status is available.
 */
package com.sf.lbs.api.location;

import android.location.GpsSatellite;
import android.location.GpsStatus;

import java.util.Iterator;

final class GpsStatusListener implements GpsStatus.Listener {
	// owner
	private HybridLocator owner;

	/**
	 * 注入owner
	 * 
	 * @param owner
	 */
	GpsStatusListener(HybridLocator owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onGpsStatusChanged(int event) {
		// Passing null makes the manager allocate a new GpsStatus on each event.
		GpsStatus status = owner.locationManager.getGpsStatus(null); // 取当前状态
		// get satellite count
		if (status == null) {
			owner.satelliteCount = 0;
		} else if (GpsStatus.GPS_EVENT_SATELLITE_STATUS == event) {
			int maxSatellites = status.getMaxSatellites();
			Iterator<GpsSatellite> it = status.getSatellites().iterator();
			int count = 0;
			// Counting is capped at getMaxSatellites; for example, 3 satellites with usedInFix
			// among 5 listed gives 3.
			while (it.hasNext() && count < maxSatellites) {
				GpsSatellite s = it.next();
				if (s.usedInFix()) {
					count++;
				}
			}
			owner.satelliteCount = count;
		} else if (GpsStatus.GPS_EVENT_STOPPED == event) {
			owner.satelliteCount = 0;
		}
	}
}
