package com.sf.lbs.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 高德定位实现.
 */
final class AMapLocator extends BaseLocationProvider {

	AMapLocationClient client;
	AMapLocationClientOption clientOption;
	private NetLocator netLocator;

	private Context context;

	private ReportHandler handler;
	/** 周期内的定位点存储 */
	List<MapLocation> locations = Collections
			.synchronizedList(new ArrayList<MapLocation>());

	AMapLocation lastLocation;

	protected AMapLocator(Context context, NetLocator.LocatCallback callback) {
		this.context = context;
		this.handler = new ReportHandler();
		client = new AMapLocationClient(context);
		clientOption = new AMapLocationClientOption();
		netLocator = new NetLocator(context, callback);
	}

	@Override
	protected final void start() {
		// Rebuilding reuses the existing clientOption object, so the option already passed to the
		// client is updated as well.
		clientOption = buildClientOption();
		client.setLocationListener(new AMapLocationReceiver(this));
		client.setLocationOption(clientOption);
		client.startLocation();

		// Clears any pending upload tick first, so calling start() twice leaves only one upload
		// timer.
		handler.removeMessages(0);
		// The first upload fires one pack interval after start; each tick then schedules the next
		// one itself.
		handler.sendEmptyMessageDelayed(0, option.getPackInterval());
	}

	@Override
	protected final void stop() {
		client.stopLocation();
		handler.removeMessages(0);
	}

	@Override
	protected final void destroy() {
		client.onDestroy();
	}

	@Override
	protected final void setOption(MapLocationClientOption option) {
		this.option = option;
		// The AMap client gets the new option right away; the net locator's mode is only reset
		// when it actually changes.
		client.setLocationOption(buildClientOption());
		if (netLocator.getMode() != option.getTrackMode()) {
			netLocator.setMode(option.getTrackMode());
		}
		netLocator.setCacheInterval(option.getPackInterval());
		netLocator.setOption(option);
	}

	@Override
	protected final MapLocation getLatestLocation() {
		AMapLocation last = client.getLastKnownLocation();
		return last == null ? null : toMapLocation(last);
	}

	/** 根据{@link MapLocationClientOption}创建一个高德{@link AMapLocationClientOption}对象 */
	final AMapLocationClientOption buildClientOption() {
		if (clientOption == null) {
			clientOption = new AMapLocationClientOption();
		}
		if (option != null) {
			clientOption.setHttpTimeOut(option.getHttpTimeOut());
			clientOption.setInterval(option.getInterval());

			// Mode codes: 1 is device sensors, 2 is battery saving, and 3 or any other value is
			// high accuracy.
			AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
			switch (option.getLocationMode()) {
			case 1:
				mode = AMapLocationMode.Device_Sensors;
				break;
			case 2:
				mode = AMapLocationMode.Battery_Saving;
				break;
			case 3:
				mode = AMapLocationMode.Hight_Accuracy;
				break;
			}
			clientOption.setLocationMode(mode);
		}
		// Mock locations and the location cache are enabled whether or not an option is set.
		clientOption.setMockEnable(true);
		clientOption.setLocationCacheEnable(true);
		return clientOption;
	}

	/** 将高德的{@link AMapLocation}对象转换为{@link MapLocation} */
	MapLocation toMapLocation(AMapLocation loca) {
		// Requires a non-null fix and a non-null option, because the interval is read from the
		// option.
		MapLocation location = new MapLocation(loca);
		location.setAltitude(loca.getAltitude());
		location.setLatitude(loca.getLatitude());
		location.setLongitude(loca.getLongitude());
		location.setAccuracy(loca.getAccuracy());
		location.setBearing(loca.getBearing());
		location.setLocationType(loca.getLocationType());
		location.setErrorInfo(loca.getErrorInfo());
		location.setTime(loca.getTime());
		location.setSatellites(loca.getSatellites());

		// The extras tag the coordinate system as "gcj" and the source as "gd" for consumers of
		// the point.
		location.getExtras().putString("coor", "gcj");
		location.getExtras().putLong("interval", option.getInterval());
		location.getExtras().putString("t", "gd");

		// The "original" copy is keyed by the raw provider name and does not carry the satellite
		// count.
		MapLocation origin = new MapLocation(loca.getProvider());
		origin.setAltitude(loca.getAltitude());
		origin.setLatitude(loca.getLatitude());
		origin.setLongitude(loca.getLongitude());
		origin.setAccuracy(loca.getAccuracy());
		origin.setBearing(loca.getBearing());
		origin.setLocationType(loca.getLocationType());
		origin.setErrorInfo(loca.getErrorInfo());
		origin.setTime(loca.getTime());
		location.getExtras().putParcelable("original", origin);

		Log.d("GDlocation", loca.getTime() + "");
		Log.d("GDlocation", "provider:" + location.getProvider());
		return location;
	}

	/** 定时上传处理器 */
	final class ReportHandler extends Handler {

		private AMapLocator owner;

		public ReportHandler() {
			// Runs uploads on the main looper, so context must be assigned before this handler is
			// built, as the constructor does.
			super(context.getMainLooper());
			this.owner = AMapLocator.this;
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// The next tick is scheduled before uploading, so the period keeps running even if the
			// upload fails.
			case 0:
				// 发送下一次定时消息
				handler.sendEmptyMessageDelayed(0, option.getPackInterval());
				Log.d("GDlocation", "sendPostion:" + owner.locations.size());
				// The list is locked for the whole upload so the receiver cannot add points while
				// they are being read.
				synchronized (owner.locations) {
					if (owner.locations.size() > 0) {
						netLocator.uploadLocations(owner.locations);
					}
				}
				break;

			default:
				break;
			}
		}
	}
}
