package com.sf.lbs.api.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 系统GPS定位，GPS不可用时由高德定位补充 (the AMap twin of HybridLocator). SystemLocationListener
 * feeds GPS fixes and starts or stops the AMap client as GPS comes and goes; GpsStatusListener2
 * counts the satellites. Points are queued without repeats and uploaded every pack interval.
 */
final class Ex2LocationProvider extends BaseLocationProvider {
	private Context context;
	private NetLocator netLocator;
	private PackHandler handler;
	LocationManager locationManager;
	AMapLocationClient amapClient;
	// satellites used in the last fix
	int satellites = 0;
	// last corrected location
	MapLocation lastLocation;
	List<MapLocation> locations = Collections.synchronizedList(new ArrayList<MapLocation>());
	// Android refuses the GpsStatus API after 11 (R); there the satellite count stays 0.
	private static final boolean GPS_STATUS_ALLOWED = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R;
	private boolean moving = true;
	private int staticCount = 0;
	private LocationListener gpsListener = new SystemLocationListener(this);
	private GpsStatus.Listener gpsStatusListener = new GpsStatusListener2(this);

	Ex2LocationProvider(Context context, NetLocator.LocatCallback callback) {
		this.context = context;
		handler = new PackHandler();
		netLocator = new NetLocator(context, callback);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		amapClient = new AMapLocationClient(context);
		amapClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				if (location != null && location.getErrorCode() == 0) {
					addAmapLocation(location);
				}
			}
		});
	}

	@Override
	protected MapLocation getLatestLocation() {
		return lastLocation;
	}

	@Override
	protected void setOption(MapLocationClientOption option) {
		this.option = option;
		AMapLocationClientOption amapOption = new AMapLocationClientOption();
		amapOption.setInterval(option.getInterval());
		amapOption.setHttpTimeOut(option.getHttpTimeOut());
		amapOption.setLocationMode(AMapLocationMode.Battery_Saving);
		amapClient.setLocationOption(amapOption);
		if (netLocator.getMode() != option.getTrackMode()) {
			netLocator.setMode(option.getTrackMode());
		}
		netLocator.setCacheInterval(option.getPackInterval());
		netLocator.setOption(option);
	}

	/**
	 * GPS first; the AMap client is started only when GPS is lost or off.
	 */
	@Override
	protected void start() {
		satellites = 0;
		requestGpsUpdates(moving);
		if (GPS_STATUS_ALLOWED) {
			locationManager.addGpsStatusListener(gpsStatusListener);
		}
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, option.getPackInterval());
	}

	@Override
	protected void stop() {
		amapClient.stopLocation();
		if (GPS_STATUS_ALLOWED) {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		locationManager.removeUpdates(gpsListener);
		handler.removeMessages(0);
		satellites = 0;
	}

	@Override
	protected void destroy() {
		amapClient.onDestroy();
	}

	/**
	 * A raw GPS fix switches the GPS interval between moving (over 1 km/h) and static; static
	 * applies after ten static fixes in a row.
	 */
	synchronized void handleRawLocation(Location raw) {
		boolean isMove = 3.6 * raw.getSpeed() > 1;
		if (isMove != moving) {
			moving = isMove;
			staticCount = 0;
			if (moving) {
				requestGpsUpdates(true);
			}
		}
		if (!isMove && ++staticCount == 10) {
			requestGpsUpdates(false);
		}
	}

	/**
	 * Tags a GCJ-02 location as the SDK reports it, keeping the untagged point as "original".
	 *
	 * @return the tagged copy
	 */
	MapLocation processLocation(MapLocation location) {
		MapLocation copy = new MapLocation(location);
		copy.getExtras().putString("coor", "gcj");
		copy.getExtras().putLong("interval", option.getInterval());
		copy.getExtras().putString("t", "ex2");
		copy.getExtras().putParcelable("original", new MapLocation(location));
		return copy;
	}

	/**
	 * @return ms since the last location, Long.MAX_VALUE before the first
	 */
	long getElapsedTime() {
		return lastLocation == null ? Long.MAX_VALUE : System.currentTimeMillis() - lastLocation.getTime();
	}

	private void addAmapLocation(AMapLocation location) {
		MapLocation ml = new MapLocation(location);
		ml.setLocationType(location.getLocationType());
		ml.setErrorInfo(location.getErrorInfo());
		ml.setSatellites(satellites);
		MapLocation tml = processLocation(ml);
		lastLocation = tml;
		synchronized (locations) {
			if (locations.size() <= 10000) {
				locations.add(tml);
			}
		}
	}

	private void requestGpsUpdates(boolean moving) {
		long interval = moving ? option.getGPSMoveInterval() : option.getGPStaticInterval();
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				Math.max(interval, 1000L), 0, gpsListener);
	}

	/** 定时上传 */
	private final class PackHandler extends Handler {
		PackHandler() {
			super(context.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				sendEmptyMessageDelayed(0, option.getPackInterval());
				synchronized (locations) {
					if (locations.size() > 0) {
						netLocator.uploadLocations(locations);
					}
				}
			}
		}
	}
}
