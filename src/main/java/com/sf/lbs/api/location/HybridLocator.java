/*
 * Combines the Baidu client with the platform GPS provider and collects both sources' fixes for
 * periodic upload. HybridBdListener and GpsLocationListener append to the synchronized locations
 * list and update lastLocation and lastMapLocation, and GpsLocationListener stops the Baidu client
 * while GPS is available. A main-looper handler fires message 0 every pack interval; sendPosition
 * uploads through NetLocator and restarts the Baidu client when neither source has reported within
 * defaultInterval. The GPS request rate follows the moving state kept by updateMovingState, and
 * start reads the inherited option, so it must be set first.
 */
package com.sf.lbs.api.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 定位器
 */
final class HybridLocator extends BaseLocationProvider {
	// handler
	private HybridHandler handler;
	// context
	private Context context;
	// net locator
	private NetLocator netLocator;
	// location client
	LocationClient client;
	// location client
	private LocationClientOption clientOption;
	// locations
	List<MapLocation> locations = Collections.synchronizedList(new ArrayList<MapLocation>());
	// last location
	BDLocation lastLocation;
	// 缓存上一次返回结果
	MapLocation lastMapLocation;
	// location manager
	LocationManager locationManager;
	// satellite count
	int satelliteCount = 0;
	// Android refuses the GpsStatus API after 11 (R); there the satellite count stays 0.
	private static final boolean GPS_STATUS_ALLOWED = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R;
	// moving flag
	private boolean moving = true;
	// static count
	private int staticCount = 0;
	// listener
	private BDLocationListener bdListener = new HybridBdListener(this);
	/**
	 * The listeners are created in field initialisers and hold this instance; start is what
	 * registers them.
	 */
	private LocationListener gpsListener = new GpsLocationListener(this);
	private GpsStatus.Listener gpsStatusListener = new GpsStatusListener(this);

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param callback
	 */
	protected HybridLocator(Context context, NetLocator.LocatCallback callback) {
		// context must be assigned before new HybridHandler(), whose constructor reads it to get
		// the main looper.
		this.context = context;
		// handler
		handler = new HybridHandler();
		// location client
		client = new LocationClient(context);
		// net locator
		netLocator = new NetLocator(context, callback);
		// location manager
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		Log.d("location", "InImplBDExClient");
	}

	@Override
	protected final void start() {
		clientOption = this.buildOption();
		// set listener
		client.registerLocationListener(bdListener);
		client.setLocOption(clientOption);
		// start client
		client.start();
		// request gps updates
		this.requestGpsUpdates(moving);
		// listen gps status
		if (GPS_STATUS_ALLOWED) {
			// Above Android 11 the status listener is never registered, and stop skips removing it
			// to match.
			locationManager.addGpsStatusListener(gpsStatusListener);
		}
		// start send location
		handler.sendEmptyMessageDelayed(0, option.getPackInterval());
		// reset satellite count
		satelliteCount = 0;
	}

	@Override
	protected final void stop() {
		// stop undoes the client start, the GPS updates and the status listener, and cancels
		// message 0; cached locations are kept.
		client.stop();
		// remove gps status listener
		if (GPS_STATUS_ALLOWED) {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		// remove gps listener
		locationManager.removeUpdates(gpsListener);
		// close send location
		handler.removeMessages(0);
		// reset satellite count
		satelliteCount = 0;
	}

	@Override
	protected final void destroy() {

	}

	@Override
	protected final void setOption(MapLocationClientOption option) {
		// Assigned first because buildOption and requestGpsUpdates read this field; GPS is then
		// re-requested at the interval for the current moving state.
		this.option = option;

		// set location client option
		client.setLocOption(this.buildOption());
		// net locator
		if (netLocator.getMode() != option.getTrackMode()) {
			netLocator.setMode(option.getTrackMode());
		}
		// set gps interval
		this.requestGpsUpdates(moving);
		// update param
		netLocator.setCacheInterval(option.getPackInterval());
		netLocator.setOption(option);
	}

	@Override
	protected final MapLocation getLatestLocation() {
		// A GPS-derived fix younger than 180000 ms is preferred; otherwise the client's last known
		// fix is converted, which yields null when the client has none.
		MapLocation loc = null;
		// check the locCache
		if (lastMapLocation != null
				&& (System.currentTimeMillis() - lastMapLocation.getTime()) < 180000) {
			loc = lastMapLocation;
		} else {
			loc = this.convertLocation(client.getLastKnownLocation());
		}
		return loc;
	}

	/**
	 * 百度定位option
	 * 
	 * @return
	 */
	private LocationClientOption buildOption() {
		// The instance is reused across calls, and option's location mode is not consulted: the
		// mode is always battery saving.
		if (clientOption == null) {
			clientOption = new LocationClientOption();
		}
		if (option != null) {
			clientOption.setScanSpan((int) option.getInterval());
		}

		clientOption.setLocationMode(LocationMode.Battery_Saving);// 低功耗
		clientOption.setCoorType("gcj02");// set gcj
		clientOption.setNeedDeviceDirect(true);// need bearing
		clientOption.setIsNeedLocationDescribe(false);

		return clientOption;
	}

	/**
	 * 构造位置信息副本, with the original location in the extras
	 * 
	 * @param mLoc
	 * @return
	 */
	MapLocation buildExLocation(MapLocation mLoc) {
		// The returned copy carries the coordinates and extras tagged "ex", and a second location
		// built from the same values is stored under "original".
		MapLocation copy = new MapLocation(mLoc);
		copy.setAltitude(mLoc.getAltitude());
		copy.setLatitude(mLoc.getLatitude());
		copy.setLongitude(mLoc.getLongitude());
		copy.setAccuracy(mLoc.getAccuracy());
		copy.setBearing(mLoc.getBearing());
		copy.setLocationType(mLoc.getLocationType());
		copy.setErrorInfo(mLoc.getErrorInfo());
		copy.setTime(mLoc.getTime());
		copy.setSatellites(mLoc.getSatellites());
		copy.getExtras().putString("coor", "gcj");// coord system
		copy.getExtras().putLong("interval", option.getInterval());// loc
																	// interval
		copy.getExtras().putString("t", "ex");// set ex location

		MapLocation oriLoc = new MapLocation(mLoc.getProvider());
		oriLoc.setAltitude(mLoc.getAltitude());
		oriLoc.setLatitude(mLoc.getLatitude());
		oriLoc.setLongitude(mLoc.getLongitude());
		oriLoc.setAccuracy(mLoc.getAccuracy());
		oriLoc.setBearing(mLoc.getBearing());
		oriLoc.setLocationType(mLoc.getLocationType());
		oriLoc.setErrorInfo(mLoc.getErrorInfo());
		oriLoc.setTime(mLoc.getTime());
		copy.getExtras().putParcelable("original", oriLoc);

		Log.d("location", mLoc.getTime() + ":" + mLoc.getSpeed() * 3.6);
		Log.d("location", "provider:" + copy.getProvider());
		return copy;
	}

	/**
	 * 转换位置
	 * 
	 * @param loc
	 * @return
	 */
	MapLocation convertLocation(BDLocation loc) {
		// A null input returns null, which getLatestLocation relies on when the client has no fix.
		MapLocation location = null;
		if (loc != null) {
			if (loc.getLocType() == BDLocation.TypeGpsLocation) {
				location = new MapLocation(LocationManager.GPS_PROVIDER);
				location.setLocationType(1);
			} else {
				location = new MapLocation(LocationManager.NETWORK_PROVIDER);
				location
						.setLocationType(6);
			}
			location.setAccuracy(loc.getRadius());
			location.setAltitude(loc.getAltitude());
			location.setBearing(loc.getDirection());
			location.setLatitude(loc.getLatitude());
			location.setLongitude(loc.getLongitude());
			location.setSpeed(loc.getSpeed() / 3.6f); // to meter/s
			location.setSatellites(loc.getSatelliteNumber());

			try {
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = format.parse(loc.getTime());
				location.setTime(date.getTime());
			} catch (ParseException e) {
				location.setTime(System.currentTimeMillis());
			}
			// Type 66 is relabelled 8; every other code keeps the type set above.
			switch (loc.getLocType()) {
			case BDLocation.TypeGpsLocation:
				location.setLocationType(1);
				break;
			case 66:
				location.setLocationType(8);
				break;
			case BDLocation.TypeNetWorkLocation:
				location.setLocationType(6);
				break;
			}

			// set extras
			if (location.getExtras() == null) {
				location.setExtras(new Bundle());
			}
			location.getExtras().putString("coor", "gcj");// coord system
			// option is read without a null check, so conversion needs option to be set.
			location.getExtras().putLong("interval", option.getInterval());// loc
																			// interval
			location.getExtras().putString("t", "ex");// set ex location

			Log.d("location", location.getTime() + ":" + loc.getSpeed() * 3.6);
			Log.d("location", "provider:" + location.getProvider());
		}
		return location;
	}

	/**
	 * 发送位置信息
	 */
	private void sendPosition() {
		// send location
		handler.sendEmptyMessageDelayed(0, option.getPackInterval());
		// check empty
		Log.d("Exlocation", "sendPostion:" + locations.size());
		// The timer was re-armed before this block, so a failed upload does not stop later ticks.
		synchronized (locations) {
			if (locations.size() > 0) {
				netLocator.uploadLocations(locations);
			}
		}
		// With no fix yet, getTimeSinceLastFix returns Long.MAX_VALUE, so the client is restarted
		// on every tick until one arrives; exceptions from the restart are swallowed.
		try {
			// 重启百度
			if (this.getTimeSinceLastFix() > defaultInterval) {
				// stop client
				if (client.isStarted()) {
					client.stop();
				}
				// start  client
				client.start();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * 更新动静状态
	 */
	synchronized void updateMovingState(Location location) {
		boolean isMove;
		// Location speed is in m/s, so 3.6 times it is km/h; for example, 0.3 m/s is 1.08 km/h and
		// counts as moving.
		if (3.6 * location.getSpeed() > 1) {
			isMove = true;
		} else {
			isMove = false;
		}
		// A switch to moving resets the counter and requests the moving interval at once, while a
		// switch to static waits for the count below.
		if (moving != isMove) {
			moving = isMove;
			if (moving) {
				staticCount = 0;
				requestGpsUpdates(moving);
			}
		}
		if (!isMove) {
			// The counter is 10 on the eleventh consecutive static fix, so the static interval is
			// requested once per static spell while the counter keeps growing.
			if (10 == staticCount) {// 保持十个点静止，改变interval s
				requestGpsUpdates(moving);
			}
			staticCount++;
		}

	}

	/**
	 * 按动静状态请求GPS更新, interval falls back to 1s when out of range
	 * 
	 * @param moving
	 */
	private void requestGpsUpdates(boolean moving) {
		long interval;
		if (moving) {
			// Intervals out of range fall back to 1000 ms: moving accepts 1000–10000 ms and static
			// 1000–30000 ms, so a static setting of 60000 ms becomes 1000 ms.
			if (option.getGPSMoveInterval() < 1000L
					|| option.getGPSMoveInterval() > 10000L) {
				interval = 1000L;
			} else {
				interval = option.getGPSMoveInterval();
			}
		} else {
			if (option.getGPStaticInterval() < 1000L
					|| option.getGPStaticInterval() > 30000L) {
				interval = 1000L;
			} else {
				interval = option.getGPStaticInterval();
			}
		}
		// A minimum distance of 0 means updates are paced by time alone.
		if (locationManager != null && gpsListener != null) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					interval, 0, gpsListener);
		}
	}

	/**
	 * 取最后一次返回时长
	 * 
	 * @return
	 */
	final long getTimeSinceLastFix() {
		// Each source starts at Long.MAX_VALUE, so a source without a fix never wins the minimum;
		// a Baidu fix 8000 ms old and a GPS fix 2000 ms old give 2000.
		long bdDelta = Long.MAX_VALUE;
		long gpsDelta = Long.MAX_VALUE;

		long time = System.currentTimeMillis();
		// get bd delta
		if (lastLocation != null) {
			try {
				DateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// Any parse failure, including a missing time string, leaves bdDelta at
				// Long.MAX_VALUE.
				Date date = format.parse(lastLocation.getTime());
				bdDelta = time - date.getTime();
			} catch (Exception e) {
			}
		}
		// gps delta
		if (lastMapLocation != null) {
			gpsDelta = time - lastMapLocation.getTime();
		}

		return Math.min(bdDelta, gpsDelta);
	}

	/**
	 * 百度定位handler
	 */
	final class HybridHandler extends Handler {
		private HybridLocator owner;

		/**
		 * 构造函数, runs on the main looper
		 */
		public HybridHandler() {
			// Binding to the main looper means sendPosition, including the client restart, runs on
			// the UI thread.
			super(HybridLocator.this.context.getMainLooper());
			this.owner = HybridLocator.this;
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				owner.sendPosition();
				break;
			}
		}
	}

}
