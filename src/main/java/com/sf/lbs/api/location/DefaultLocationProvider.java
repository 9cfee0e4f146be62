/*
 * Turns system fixes into tagged GCJ-02 points, keeping the newest and queuing the rest for
 * PackHandler, which uploads the queue through NetLocator every pack interval. setOption must run
 * before start, because start, addLocation and the handler all read option.
 */
package com.sf.lbs.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sf.lbs.api.util.CommUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 缺省定位: the system's GPS and network providers. Fixes are turned into GCJ-02, tagged, queued
 * without repeats and uploaded every pack interval, like the other providers.
 */
class DefaultLocationProvider extends BaseLocationProvider {
	private Context context;
	private NetLocator netLocator;
	private PackHandler handler;
	private LocationManager locationManager;
	// source tag written to the extras as "t"
	private String tag;
	/**
	 * Newest fix, kept even when the queue drops it.
	 */
	private MapLocation lastLocation;
	private List<MapLocation> locations = Collections.synchronizedList(new ArrayList<MapLocation>());

	/**
	 * Only new fixes matter here; status and provider changes are ignored.
	 */
	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			addLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	DefaultLocationProvider(Context context, NetLocator.LocatCallback callback) {
		this(context, callback, "df");
	}

	DefaultLocationProvider(Context context, NetLocator.LocatCallback callback, String tag) {
		this.context = context;
		this.tag = tag;
		handler = new PackHandler();
		netLocator = new NetLocator(context, callback);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected MapLocation getLatestLocation() {
		return lastLocation;
	}

	@Override
	protected void setOption(MapLocationClientOption option) {
		this.option = option;
		// The mode is reset only when it differs from the option's track mode.
		if (netLocator.getMode() != option.getTrackMode()) {
			netLocator.setMode(option.getTrackMode());
		}
		netLocator.setCacheInterval(option.getPackInterval());
		netLocator.setOption(option);
	}

	@Override
	protected void start() {
		// minDistance 0, so only the time interval throttles each provider; both providers share
		// one listener.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				option.getGPSMoveInterval(), 0, listener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				option.getInterval(), 0, listener);
		// Clearing any pending tick first stops a repeated start from running two upload cycles.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, option.getPackInterval());
	}

	@Override
	protected void stop() {
		locationManager.removeUpdates(listener);
		handler.removeMessages(0);
	}

	@Override
	protected void destroy() {
	}

	private void addLocation(Location raw) {
		MapLocation location = new MapLocation(raw);
		// 1 for GPS and 6 for anything else, by MapLocation's numbering.
		location.setLocationType(LocationManager.GPS_PROVIDER.equals(raw.getProvider()) ? 1 : 6);
		// Result is {lat, lon}; points outside the China box come back unchanged.
		double[] pos = CommUtil.transform(raw.getLatitude(), raw.getLongitude());
		location.setLatitude(pos[0]);
		location.setLongitude(pos[1]);
		location.getExtras().putString("coor", "gcj");
		location.getExtras().putLong("interval", option.getInterval());
		location.getExtras().putString("t", tag);
		// Set before the queue checks, so getLatestLocation also sees fixes that are not queued.
		lastLocation = location;
		synchronized (locations) {
			// Queue cap: the check comes before add, so the queue can reach 10001 entries, and
			// after that new fixes are dropped.
			if (locations.size() > 10000) {
				return;
			}
			// Repeats are judged only against the last queued point, within 1E-6 degrees on both
			// axes.
			if (!locations.isEmpty()) {
				MapLocation last = locations.get(locations.size() - 1);
				if (CommUtil.isEqual(last.getLongitude(), last.getLatitude(),
						location.getLongitude(), location.getLatitude(), 1E-6)) {
					return;
				}
			}
			locations.add(location);
		}
	}

	/** 定时上传 */
	private final class PackHandler extends Handler {
		PackHandler() {
			super(context.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Rescheduling first keeps the tick running at a fixed period whether or not
				// anything is uploaded.
				sendEmptyMessageDelayed(0, option.getPackInterval());
				synchronized (locations) {
					if (locations.size() > 0) {
						// Runs under the list lock, so addLocation cannot append while NetLocator
						// reads the list.
						netLocator.uploadLocations(locations);
					}
				}
			}
		}
	}
}
