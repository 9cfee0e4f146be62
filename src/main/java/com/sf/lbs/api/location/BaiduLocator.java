/*
 * Wraps a Baidu LocationClient as a location provider and collects its fixes for periodic upload.
 * BaiduLocationListener receives each fix, converts it with convertLocation and appends it to the
 * shared synchronized locations list. A main-looper handler fires message 0 every pack interval,
 * and sendPosition re-arms that timer and hands the list to NetLocator. start reads the inherited
 * option field, so it must be non-null by then; setOption pushes the same settings into both the
 * Baidu client and NetLocator.
 */
package com.sf.lbs.api.location;

import android.content.Context;
import android.location.LocationManager;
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
 * 百度定位器
 */
final class BaiduLocator extends BaseLocationProvider {
	// handler
	private BaiduHandler handler;
	// context
	private Context context;
	// net locator
	private NetLocator netLocator = null;
	// location client
	LocationClient client = null;
	// location client option
	LocationClientOption clientOption;
	// locations
	List<MapLocation> locations = Collections.synchronizedList(new ArrayList<MapLocation>());
	// 上一次定位结果
	BDLocation lastLocation;
	// listener
	private BDLocationListener bdListener = new BaiduLocationListener(this);

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param callback
	 */
	protected BaiduLocator(Context context, NetLocator.LocatCallback callback) {
		// context must be assigned before new BaiduHandler(), because the handler's constructor
		// reads it to get the main looper.
		this.context = context;
		// handler
		handler = new BaiduHandler();
		// location client
		client = new LocationClient(context);
		// net locator
		netLocator = new NetLocator(context, callback);
	}

	@Override
	protected final void start() {
		// set location client option
		clientOption = this.buildOption();
		// set option
		client.setLocOption(clientOption);
		// set listener
		client.registerLocationListener(bdListener);
		// start client
		if (!client.isStarted()) {
			// The client is started only if it is not already running, so a second start call does
			// not restart it.
			client.start();
		}
		// start send location
		handler.removeMessages(0);
		// Removing pending message 0 first keeps a single upload timer even if start is called
		// repeatedly; the first upload comes one pack interval after start.
		handler.sendEmptyMessageDelayed(0, option.getPackInterval());
	}

	@Override
	protected final void stop() {
		// stop client
		if (client.isStarted()) {
			// Stopping the client and cancelling message 0 halts both fix delivery and uploads,
			// while fixes already in locations stay cached.
			client.stop();
		}
		// close send location
		handler.removeMessages(0);
	}

	@Override
	protected final void destroy() {

	}

	@Override
	protected final void setOption(MapLocationClientOption option) {
		// The field is assigned first because buildOption reads it when it is called on the next
		// line.
		this.option = option;

		// set location client option
		client.setLocOption(this.buildOption());

		if (netLocator.getMode() != option.getTrackMode()) {
			netLocator.setMode(option.getTrackMode());
		}
		// NetLocator's cache interval follows the same pack interval that drives this class's
		// upload timer.
		netLocator.setCacheInterval(option.getPackInterval());
		netLocator.setOption(option);
	}

	@Override
	protected final MapLocation getLatestLocation() {
		// Uses the client's own cached fix rather than the locations list, and returns null when
		// the client has none.
		BDLocation loc = client.getLastKnownLocation();
		return loc == null ? null : this.convertLocation(loc);
	}

	/**
	 * 构建baidu的client option
	 * 
	 * @return
	 */
	final LocationClientOption buildOption() {
		// new option
		if (clientOption == null) {
			// The option object is created once and reused, so each later call mutates the same
			// instance already given to the client.
			clientOption = new LocationClientOption();
		}
		if (option != null) {
			// location mode
			LocationMode mode = LocationMode.Hight_Accuracy;
			// Mode codes 1, 2 and 3 select device sensors, battery saving and high accuracy; any
			// other value keeps the high-accuracy default.
			switch (option.getLocationMode()) {
			case 1:
				mode = LocationMode.Device_Sensors;
				break;
			case 2:
				mode = LocationMode.Battery_Saving;
				break;
			case 3:
				mode = LocationMode.Hight_Accuracy;
				break;
			}
			clientOption.setLocationMode(mode);
			// The long interval is cast to int for the scan span, so only its low 32 bits are
			// kept.
			clientOption.setScanSpan((int) option.getInterval());// set interval
		}

		// These settings are applied on every call, whether or not option is set.
		clientOption.setCoorType("gcj02");// set gcj
		clientOption.setNeedDeviceDirect(true);// need bearing
		clientOption.setIsNeedLocationDescribe(false);

		return clientOption;
	}

	MapLocation convertLocation(BDLocation loc) {
		MapLocation location;
		// GPS fixes get the gps provider and type 1; every other kind is labelled network with
		// type 6 until the switch below refines it.
		if (loc.getLocType() == BDLocation.TypeGpsLocation) {
			location = new MapLocation(LocationManager.GPS_PROVIDER);
			location.setLocationType(1);
		} else {
			location = new MapLocation(LocationManager.NETWORK_PROVIDER);
			location.setLocationType(6);
		}
		location.setAccuracy(loc.getRadius());
		location.setAltitude(loc.getAltitude());
		location.setBearing(loc.getDirection());
		location.setLatitude(loc.getLatitude());
		location.setLongitude(loc.getLongitude());
		// For example, 36 km/h divided by 3.6 gives 10 m/s.
		location.setSpeed(loc.getSpeed() / 3.6f); // to meter/s
		location.setSatellites(loc.getSatelliteNumber());

		try {
			// A new formatter is built on each call and parses in the device's default time zone;
			// an unparseable time falls back to the current clock.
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
		// option is read here without a null check, so conversion needs option to be set.
		location.getExtras().putLong("interval", option.getInterval());// loc
																		// interval
		location.getExtras().putString("t", "bd");// set bd location

		Log.d("BDlocation", loc.getTime() + "");
		Log.d("BDlocation", "provider:" + location.getProvider());
		return location;
	}

	/**
	 * 调整时间间隔
	 */
	void adjustInterval(BDLocation loc) {
		boolean hasSpeed = loc.getLocationWhere() == BDLocation.TypeGpsLocation;// 包含速度
		long interval;

		// always false: the adjustment is disabled
		if (0 >= 100) {
			if (hasSpeed) {
				if (3.6 * loc.getSpeed() > 1) {
					if (option.getGPSMoveInterval() != clientOption.getScanSpan()) {
						interval = option.getGPSMoveInterval();
						option.setIntervalEx(interval);
						client.setLocOption(this.buildOption());
					}
				} else if (option.getGPStaticInterval() != clientOption.getScanSpan()) {
					interval = option.getGPStaticInterval();
					option.setIntervalEx(interval);
					client.setLocOption(this.buildOption());
				}
			} else {
				if (option.getNetMoveInterval() != clientOption.getScanSpan()) {
					interval = option.getNetMoveInterval();
					option.setIntervalEx(interval);
					client.setLocOption(this.buildOption());
				}
			}
		}
	}

	/**
	 * 发送位置信息
	 */
	private void sendPosition() {
		// send location
		handler.sendEmptyMessageDelayed(0, option.getPackInterval());
		// check empty
		Log.d("BDlocation", "sendPostion:" + locations.size());
		// The timer was re-armed before this block, so the next upload stays scheduled even if
		// this one throws; holding the lock keeps the listener from appending while NetLocator
		// reads the list.
		synchronized (locations) {
			if (locations.size() > 0) {
				netLocator.uploadLocations(locations);
			}
		}
	}

	/**
	 * 百度定位handler
	 */
	final class BaiduHandler extends Handler {
		private BaiduLocator owner;

		/**
		 * 构造函数, runs on the main looper
		 */
		public BaiduHandler() {
			// Binding to the main looper means sendPosition and the upload run on the UI thread.
			super(BaiduLocator.this.context.getMainLooper());
			this.owner = BaiduLocator.this;
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what 0 triggers an upload; any other message is ignored.
			switch (msg.what) {
			case 0:
				owner.sendPosition();
				break;
			}
		}
	}

}
