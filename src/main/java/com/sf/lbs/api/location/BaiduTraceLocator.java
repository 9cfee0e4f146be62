package com.sf.lbs.api.location;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.TraceLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 百度定位器实现，采用轨迹API，LBS云调用.
 */
final class BaiduTraceLocator extends BaseLocationProvider {

	/** service ID */
	private long serviceId = 128262;

	/** entity标识 */
	private String entityName = "mytrack";

	/** 轨迹服务类型 */
	private int traceType = 2;

	private LBSTraceClient traceClient = null;

	private Trace trace = null;

	private Context context;

	NetLocator netLocator = null;

	private Handler handler;

	MapLocation lastLocation = null;

	private volatile boolean tracing = false;

	BaiduTraceLocator(Context context, NetLocator.LocatCallback callback) {
		this.context = context;
		this.handler = new TraceRefreshHandler(this);
		netLocator = new NetLocator(context, callback);
		// The configuration comes from manifest meta-data. If reading it fails, traceClient and
		// trace stay null. Then start, stop and destroy do nothing, and getLatestLocation returns
		// null.
		Context ctx = this.context;
		// 读取鹰眼配置
		if (this.readMetaData(ctx)) {
			// 初始化轨迹服务客户端
			traceClient = new LBSTraceClient(ctx);
			// 初始化Trace
			trace = new Trace(ctx, serviceId, entityName, traceType);
		}
	}

	@Override
	protected final void start() {
		if (traceClient != null) {
			// 开启轨迹服务
			traceClient.startTrace(trace);
			// The flag is set before the first poll so that the poll schedules the next one.
			tracing = true;
			pollLocation();
		}
	}

	@Override
	protected final void stop() {
		if (traceClient != null) {
			traceClient.stopTrace(trace, null);
			// The flag and the queue are cleared under the same lock that pollLocation checks.
			// This way a poll running during stop cannot enqueue a message after it has been
			// removed.
			synchronized (handler) {
				tracing = false;
				handler.removeMessages(0);
			}
		}
	}

	@Override
	protected final void destroy() {
		if (traceClient != null) {
			traceClient.onDestroy();
		}
	}

	@Override
	protected final void setOption(MapLocationClientOption option) {
		this.option = option;
		if (netLocator.getMode() != option.getTrackMode()) {
			netLocator.setMode(option.getTrackMode());
		}
		netLocator.setCacheInterval(option.getPackInterval());
		netLocator.setOption(option);
	}

	@Override
	protected final MapLocation getLatestLocation() {
		if (traceClient == null) {
			return null;
		}
		return lastLocation;
	}

	/**
	 * 读取元数据.
	 */
	private boolean readMetaData(Context context) {
		boolean success = false;
		try {
			Context ctx = context;
			String packgeName = ctx.getPackageName();
			int flags = PackageManager.GET_META_DATA;
			ApplicationInfo appInfo = ctx.getPackageManager()
					.getApplicationInfo(packgeName, flags);
			Bundle bundle = appInfo.metaData;
			// The meta-data values replace the field defaults. A missing metaData bundle throws,
			// which is caught, and the method returns false.
			entityName = bundle.getString("yy.entity.name");
			serviceId = bundle.getInt("yy.service.id");
			success = true;
		} catch (PackageManager.NameNotFoundException e) {
			// Any failure to read the configuration shows a message.
			Toast.makeText(context, "请设置鹰眼相关的配置", Toast.LENGTH_SHORT).show();
		} catch (Throwable t) {
			Toast.makeText(context, "请设置鹰眼相关的配置", Toast.LENGTH_SHORT).show();
		}
		return success;
	}

	/**
	 * 将返回的TraceLocation对象转化为MapLocation对象.
	 * 
	 * @param location
	 *            百度返回的TraceLocation对象
	 * @return MapLocation对象，带coor扩展项
	 */
	MapLocation toMapLocation(TraceLocation location) {
		MapLocation mLocation;
		// The location type is inferred from speed: above 0.1 it is treated as GPS, otherwise as
		// cell.
		if (location.getSpeed() > .1) {
			mLocation = new MapLocation(LocationManager.GPS_PROVIDER);
			mLocation.setLocationType(AMapLocation.LOCATION_TYPE_GPS);
		} else {
			mLocation = new MapLocation(LocationManager.NETWORK_PROVIDER);
			mLocation.setLocationType(AMapLocation.LOCATION_TYPE_CELL);
		}
		mLocation.setAccuracy((float) location.getRadius());
		mLocation.setAltitude(location.getAltitude());
		mLocation.setBearing(location.getDirection());
		mLocation.setLatitude(location.getLatitude());
		mLocation.setLongitude(location.getLongitude());
		// The time is parsed in the device's default time zone. An unparsable time is replaced
		// with the current time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			mLocation.setTime(sdf.parse(location.getTime()).getTime());
		} catch (ParseException e) {
			mLocation.setTime(System.currentTimeMillis());
		}
		if (mLocation.getExtras() == null) {// 伴生字段
			mLocation.setExtras(new Bundle());
		}
		// The extras tag the coordinate system as "bd09" and the source as "yy".
		mLocation.getExtras().putString("coor", "bd09");
		mLocation.getExtras().putLong("interval", option.getInterval());
		mLocation.getExtras().putString("t", "yy");

		return mLocation;
	}

	/**
	 * 轮询.
	 */
	final void pollLocation() {
		// Each poll sends one query, and the result arrives in BaiduTraceListener. The option must
		// be set before start, because the interval is read from it.
		traceClient.queryRealtimeLoc(serviceId, new BaiduTraceListener(this));

		// The delay counts from after the query call. For example, an interval of 5000 polls about
		// every 5 seconds.
		long interval = option.getInterval();
		Message msg = handler.obtainMessage(0);
		synchronized (handler) {
			if (tracing) {
				handler.sendMessageDelayed(msg, interval);
			}
		}
	}
}
