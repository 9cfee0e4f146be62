/*
 * Uploads location fixes to a configured server over HTTP and reports them through a
 * LocatCallback. On the main path, uploadLocations posts up to 60 fixes as one JSON batch on a
 * five-thread pool and removes them from the caller's list if the post succeeds. It then calls
 * back with the last fix of that batch. A handler on the main looper also fires every
 * cacheInterval to flush cacheList and pendingList, which are filled by the deprecated
 * cacheLocation and SingleUploadTask. requestLastPosition is a separate static, synchronous query
 * for the last position the server holds for this device.
 */
package com.sf.lbs.api.location;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sf.lbs.api.config.Config;
import com.sf.lbs.api.util.CommUtil;
import com.sf.lbs.api.util.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 网络服务定位
 */
final class NetLocator
{
	// 回调接口
	private LocatCallback                   callback        = null;							
	// 超时周期
	private int                             timeoutMillis   = 30000;						
	/**
	 * Used for system services, Config lookups and the main looper.
	 */
	private Context                         context;										
	// 服务器ip地址
	private String                          serverAddress   = "";							
	// 线程池
	private ExecutorService                 executor        = Executors.newFixedThreadPool(5);
	// 轮询句柄
	private PeriodicHandler                 handler         = null;							
	// 缓存队列
	private List<MapLocation> cacheList       = Collections
																.synchronizedList(new ArrayList());
	// 待上传队列
	private List<MapLocation> pendingList     = Collections
																.synchronizedList(new ArrayList());
	
	/**
	 * setOption must be called before uploadLocations, since ListUploadTask reads isNeedSend from
	 * this option and buildBatchRequest copies its extras.
	 */
	private MapLocationClientOption          locationOption;							
	
	/**
	 * Volatile, so a value written by setMode is seen by the handler on the main looper. In the
	 * default single mode the handler skips cacheList, and cacheLocation posts each fix at once.
	 */
	@Deprecated
	private volatile int                    mode            = MapLocationClientOption.Track_Mode_Single;
	// 缓存时间 缺省1分钟
	@Deprecated
	private long                            cacheInterval   = 60 * 1000L;					

	protected NetLocator(Context context, LocatCallback callback)
	{
		this.context = context;									
		this.callback = callback;								
		// context is assigned before this line because PeriodicHandler's constructor takes the
		// main looper from it.
		handler = new PeriodicHandler();								// 封装句柄(系统消息队列)
		// The first tick uses the 60 s default, since setCacheInterval can only change the delays
		// scheduled after it. Each tick then schedules the next one.
		handler.sendEmptyMessageDelayed(0, cacheInterval);				// 启动缓存轮询
		this.serverAddress = Config.getInstance(context).getLocServerIP();
	}

	protected final void setOption(MapLocationClientOption option) {
		this.locationOption = option;
	}

	/**
	 * Only the two track modes are accepted: setMode(3) leaves mode unchanged.
	 */
	protected final void setMode(int mode) {
		if ((MapLocationClientOption.Track_Mode_Single == mode)
				|| (MapLocationClientOption.Track_Mode_Bat == mode))

			this.mode = mode;
	}

	public final int getMode() {
		return this.mode;
	}

	protected final void setCacheInterval(long interval) {
		// Clamped to at least 10 s, so setCacheInterval(5000) stores 10000. The new value applies
		// only to the next reschedule, not to the tick already pending.
		if (interval < 10 * 1000L)  // 防止缓存间隔计时器设置10000以下间隔
			interval = 10 * 1000L;				// 最小10秒
		this.cacheInterval = interval;

	}

	public final void uploadLocations(List<MapLocation> locations) {
		// The list is used directly, not copied. The task locks it, takes up to 60 entries and
		// removes them after a successful post, so callers that share it should also lock on the
		// list.
		ListUploadTask task = new ListUploadTask(locations);
		executor.execute(task);
	}

	/**
	 * @deprecated Method cacheLocation is deprecated
	 */
	@Deprecated
	public final void cacheLocation(MapLocation location) {
		Log.d("location", "因网络或服务没提交的记录数:" + pendingList.size());
		Log.d("location", "缓存记录数:" + cacheList.size());


		// In batch mode the fix is only queued for the next handler tick. In single mode it is
		// posted at once on the pool.
		if (MapLocationClientOption.Track_Mode_Bat == this.mode) {
			synchronized (cacheList) {
				cacheList.add(location);
			}
		} else {
			Log.d("location", "启用校正线程");
			SingleUploadTask task = new SingleUploadTask(location);
			executor.execute(task);
		}
	}

	/**
	 * 判断网络连接是否可用
	 * 
	 * @return true 可用 false 不可用
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager mgr = (ConnectivityManager) context
				.getSystemService("connectivity");

		if (mgr != null) {
			NetworkInfo info = mgr.getActiveNetworkInfo();

			// Returns true only when there is an active network that reports connected. A missing
			// ConnectivityManager counts as offline.
			if ((info != null) && (info.isConnected()))
			{
				return true;
			}

		}

		return false;
	}

	/**
	 * Builds a form POST whose single field, requestArgs, holds JSON. In that JSON, id is the
	 * device ID, pt is an array of toParams maps (one per fix), xh is the device model and tm is
	 * the packing time in milliseconds.
	 */
	private HttpPost buildBatchRequest(List<MapLocation> locations)
			throws JSONException, UnsupportedEncodingException {
		StringBuffer url = new StringBuffer();
		url.append("http://");
		url.append(serverAddress);
		url.append("/gis-track/track/add");
		HttpPost post = new HttpPost(url.toString());
		Log.d("url", url.toString());

		TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");

		String deviceID = tm.getDeviceId();

		JSONObject json = new JSONObject();
		JSONArray pts = new JSONArray();

		for (MapLocation item : locations) {
			JSONObject temp = new JSONObject();
			Map<String, Object> params = toParams(item);

			for (Map.Entry<String, Object> entry : params.entrySet()) {
				temp.put(entry.getKey(), entry.getValue());
			}
			pts.put(temp);
		}

		json.put("id", deviceID);
		json.put("pt", pts);
		json.put("xh", Build.MODEL);  // 添加机型

		// 打包时间
		json.put("tm",System.currentTimeMillis());

		// Extras are copied after the fixed fields, so an extras key with the same name, such as
		// tm or id, replaces the fixed value.
		if ((this.locationOption != null)
				&& (this.locationOption.getExtrasPara() != null)) {
			Bundle extras = this.locationOption.getExtrasPara();

			for (String key : extras.keySet()) {
				json.put(key, extras.get(key));
			}

			String unNumber = extras.getString("un");

			// un falls back to the device ID only when an option exists and its extras lack a
			// non-empty un. With no option set, un is not sent.
			if ((unNumber == null) || (unNumber.isEmpty()))

				json.put("un", deviceID);
		}

		List<NameValuePair> params = new ArrayList();
		params.add(new BasicNameValuePair("requestArgs", json.toString()));


		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
				"UTF-8");

		post.setEntity(entity);

		return post;
	}

	/**
	 * Sends a single fix to a different endpoint. It uses the same field map as one batch entry,
	 * plus id, and option extras are not included.
	 */
	@Deprecated
	private HttpPost buildPointRequest(MapLocation location)
			throws JSONException, UnsupportedEncodingException
	{
		StringBuffer url = new StringBuffer();
		url.append("http://");
		url.append(serverAddress);
		url.append("/TrackPointsServer/point/uploadPoint.do");
		HttpPost post = new HttpPost(url.toString());
		Log.d("url", url.toString());

		TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");

		String deviceID = tm.getDeviceId();

		Map<String, Object> params = toParams(location);
		params.put("id", deviceID);
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}

		Log.d("location", json.toString());

		List<NameValuePair> nvps = new ArrayList();
		nvps.add(new BasicNameValuePair("requestArgs", json.toString()));



		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");

		post.setEntity(entity);

		return post;
	}
	/**
	 * 参数转换
	 */
	private static Map<String, Object> toParams(MapLocation point) {
		// Coordinates are passed to CommUtil with 6 digits, and accuracy, altitude, bearing and
		// speed with 2.
		Map params = new HashMap();
		params.put("tp", Integer.valueOf(point.getLocationType()));
		params.put("zx", Double.valueOf(CommUtil.getDouble(point.getLongitude(), 6)));
		params.put("zy", Double.valueOf(CommUtil.getDouble(point.getLatitude(), 6)));
		params.put("ac", Float.valueOf(CommUtil.getFloat(point.getAccuracy(), 2)));  // 精度

		// 海拔
		params.put("ad", Double.valueOf(CommUtil.getDouble(point.getAltitude(), 2)));
		params.put("be", Float.valueOf(CommUtil.getFloat(point.getBearing(), 2)));

		// 记录产生时间
		long time = point.getTime();
		// Values above 10^10 are treated as milliseconds and cut to seconds: 20,000,000,000
		// becomes 20,000,000, while 20,000,000 is sent as is.
		if (time > 10000000000L)
			time /= 1000L;
		params.put("tm", Long.valueOf(time));

		// cr and sc are read from the fix's extras under "coor" and "t", and a missing key gives
		// null.
		String coorType = point.getExtras().getString("coor");
		params.put("cr", coorType);
		String states = point.getExtras().getString("t");

		params.put("sc", states);
		params.put("sp", Float.valueOf(CommUtil.getFloat(point.getSpeed(), 2)));

		// GPS卫星数
		params.put("sl", Integer.valueOf(point.getSatellites()));

		return params;
	}

	/**
	 * Returns true only on HTTP 200. An empty list or no network returns false without a request.
	 * Any exception while building or sending is printed and also yields false.
	 */
	private boolean uploadBatch(List<MapLocation> locations)
	{
		boolean result = false;

		if ((locations.size() > 0) && (isNetworkAvailable())) {
			BasicHttpParams httpParameters = new BasicHttpParams();
			// Both the connect and the socket timeout use timeoutMillis, which stays 30000 since
			// this class has no setter for it.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					this.timeoutMillis);
			HttpConnectionParams.setSoTimeout(httpParameters, this.timeoutMillis);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			try {
				HttpPost post = buildBatchRequest(locations);

				HttpResponse response = httpclient.execute(post);
				int statusCode = response.getStatusLine().getStatusCode();

				if (200 == statusCode) {
					// The response body is read and thrown away, and only the status code decides
					// the result.
					EntityUtils.toString(response.getEntity());
					result = true;
				} else {
					Log.w("netlocator", "statuscode :" + statusCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Connections are shut down on every outcome, including exceptions.
				httpclient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	private void notifyCallback(MapLocation location)
	{
		// Skips the call when no callback is set. SingleUploadTask goes through this method, while
		// ListUploadTask calls the callback directly.
		if (callback != null)
			callback.callback(location);
	}

	/**
	 * Sends a GET to /gis-track/geo/lastpos with devId on the calling thread and parses the
	 * "result" object. Any missing field or malformed reply makes the whole result null, not a
	 * partly filled fix.
	 */
	protected static MapLocation requestLastPosition(Context context, int httpTimeOut)
	{
		MapLocation point = null;

		StringBuffer urlBuffer = new StringBuffer();

		String serverAddress = Config.getInstance(context).getLocServerIP();
		urlBuffer.append("http://").append(serverAddress)
				.append("/gis-track/geo/lastpos")
				.append("?");

		Map<String, Object> params = new HashMap<String, Object>();

		// 获取设备号

		TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
		String devId = tm.getDeviceId();
		params.put("devId", devId);

		HttpRequest request = new HttpRequest(context, urlBuffer.toString(), params, "get");
		request.setHttpTimeOut(httpTimeOut);
		String result = request.sendRequest();
		try {
			JSONTokener jsonTokener = new JSONTokener(result);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			JSONObject resultObj = jsonObject.getJSONObject("result");

			if (resultObj != null) {
				// A tp of 1 gives a GPS fix with location type 1, and any other value gives a
				// network fix with type 6.
				if (resultObj.getInt("tp") == 1) {
					point = new MapLocation(LocationManager.GPS_PROVIDER);
					point.setLocationType(1);
				} else {
					point = new MapLocation(LocationManager.NETWORK_PROVIDER);
					point.setLocationType(6);
				}

				point.setLongitude(resultObj.getDouble("dx"));
				point.setLatitude(resultObj.getDouble("dy"));
				point.setAccuracy((float) resultObj.getDouble("ac"));
				point.setSpeed((float) resultObj.getDouble("sp"));
				point.setState(resultObj.getInt("state"));
				point.setSatellites(resultObj.getInt("sl"));

				// 方向
				point.setBearing((float) resultObj.getDouble("be"));

				// 海拔
				point.setAltitude(resultObj.getDouble("ad"));
				long t = resultObj.getLong("tm");
				// The reverse of toParams: values up to 10^10 are read as seconds and scaled, so
				// 20,000,000 becomes 20,000,000,000 ms.
				if (t <= 10000000000L)
					t *= 1000L;   // 转成毫秒
				point.setTime(t);
			}
		} catch (Exception e) {
			point = null;
		}

		return point;
	}

	/**
	 * Runs on the main looper. Each message with what 0 queues uploads on the pool and then posts
	 * itself again after cacheInterval, which keeps the periodic flush going.
	 */
	final class PeriodicHandler extends Handler
	{
		private NetLocator owner = null;

		PeriodicHandler() {
			super(NetLocator.this.context.getMainLooper());
			this.owner = NetLocator.this;
		}

		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 0:
					// cacheList is flushed only in batch mode, because in single mode
					// cacheLocation never adds to it.
					synchronized (this.owner.cacheList) {
						if ((MapLocationClientOption.Track_Mode_Single == this.owner.mode)
								|| (this.owner.cacheList.size() <= 0))
						{
						} else {
							// The task gets the live list. It takes a snapshot under the list's
							// lock and removes only those entries after a success, so fixes added
							// in the meantime wait for the next tick.
							NetLocator.BatchUploadTask task = this.owner.new BatchUploadTask(
									this.owner.cacheList, true);
							this.owner.executor.execute(task);
						}
					}

					// pendingList holds fixes whose single upload failed, and it is retried on
					// every tick whatever the mode.
					synchronized (this.owner.pendingList) {
						if (this.owner.pendingList.size() > 0) {
							NetLocator.BatchUploadTask task = this.owner.new BatchUploadTask(
									this.owner.pendingList, false);
							this.owner.executor.execute(task);
						}
					}
					// Rescheduled with the current cacheInterval, so a value set through
					// setCacheInterval applies from this tick onward.
					this.owner.handler.sendEmptyMessageDelayed(0,
							this.owner.cacheInterval);

					break;
				default:
					break;
			}
		}
	}
	/**
	 * Snapshots a shared queue, posts it with uploadBatch and removes the snapshot entries on
	 * success. On failure the entries stay for the next tick.
	 */
	@Deprecated
	private final class BatchUploadTask implements Runnable {
		private List<MapLocation> locations = null;
		private boolean batch = false;
		private boolean flag = false;
		private NetLocator owner = null;

		BatchUploadTask(List<MapLocation> locations, boolean batch) {
			this.owner = NetLocator.this;
			this.locations = locations;
			this.batch = batch;
		}


		public final void run() {
			// The copy is taken under the lock so the slow HTTP call runs without holding it.
			// removeAll then drops only the entries that were sent.
			List copyList = new ArrayList();
			synchronized (this.locations) {
				copyList.addAll(this.locations);
			}
			boolean flag = false;
			if (this.batch) {
				flag = this.owner.uploadBatch(copyList);

				if (flag) {
					synchronized (this.locations) {
						this.locations.removeAll(copyList);
					}
				}

				if (this.owner.callback != null);
			} else if (this.owner.uploadBatch(copyList)) {
				synchronized (this.locations) {
					this.locations.removeAll(copyList);
				}
			}
		}
	}

	/**
	 * Handles one uploadLocations call on a pool thread: it sends at most 60 fixes and then
	 * reports the last fix of that batch.
	 */
	private final class ListUploadTask implements Runnable {
		private NetLocator owner = null;
		private List<MapLocation> locationList = null;

		ListUploadTask(List<MapLocation> locations) {
			this.owner = NetLocator.this;
			this.locationList = locations;
		}


		public final void run() {
			List copyList = new ArrayList();
			synchronized (this.locationList) {
				if ((this.locationList == null) || (this.locationList.size() <= 0)) {
					return;
				}

				// When sending is turned off, the whole queue is cleared and only its last fix is
				// reported, with no request made.
				if (!this.owner.locationOption.isNeedSend())
				{
					MapLocation location = (MapLocation) this.locationList
							.get(this.locationList.size() - 1);

					this.locationList.clear();

					this.owner.callback.callback(location);

					return;
				}

				// At most 60 fixes go per post: with 75 queued, the first 60 are sent and 15 stay
				// in the list.
				if (this.locationList.size() <= 60)
					copyList.addAll(this.locationList);
				else {
					copyList.addAll(this.locationList.subList(0, 60));
				}

			}

			// Entries are removed only on success. On failure the whole batch stays in the list,
			// and the callback below still fires.
			if (this.owner.uploadBatch(copyList)) {
				synchronized (this.locationList) {
					this.locationList.removeAll(copyList);
				}

			}

			// Reports the last fix of the batch whether or not the post succeeded, and the call
			// runs on the pool thread.
			this.owner.callback.callback((MapLocation) copyList.get(copyList.size() - 1));
		}
	}

	/**
	 * Posts one fix. With no network, a non-200 status or an exception, the fix is added to
	 * pendingList so the handler retries it in a batch, and the callback fires on every outcome.
	 */
	private final class SingleUploadTask
			implements Runnable
	{
		private NetLocator owner = null;
		private MapLocation location = null;  // 位置记录

		SingleUploadTask(MapLocation location) {
			this.owner = NetLocator.this;
			this.location = location;
		}


		public final void run() {
			Log.d("location", "发送请求开始");

			if (!this.owner.isNetworkAvailable())
			{
				Log.d("location", "网络不可用");

				synchronized (this.owner.pendingList) {
					this.owner.pendingList.add(this.location);
				}

				this.owner.notifyCallback(this.location);
			} else {
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams
						.setConnectionTimeout(httpParameters, this.owner.timeoutMillis);
				HttpConnectionParams.setSoTimeout(httpParameters,
						this.owner.timeoutMillis);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				try {
					Log.d("location", "校正前:" + this.location);

					HttpPost post = this.owner.buildPointRequest(this.location);

					HttpResponse response = httpclient.execute(post);
					int statusCode = response.getStatusLine().getStatusCode();

					// Only the status code matters here, and the body is read and thrown away.
					if (200 == statusCode) {
						EntityUtils.toString(response.getEntity());
					} else {
						Log.w("netlocator", "statuscode :" + statusCode);

						synchronized (this.owner.pendingList) {
							this.owner.pendingList.add(this.location);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

					synchronized (this.owner.pendingList) {
						this.owner.pendingList.add(this.location);
					}
				} finally {
					httpclient.getConnectionManager().shutdown();
				}

				Log.d("location", "校正后:" + this.location);

				this.owner.notifyCallback(this.location);
			}
		}
	}

	/**
	 * Receives fixes after upload attempts. Calls come from pool threads, not the main thread.
	 */
	protected static abstract interface LocatCallback
	{
		public abstract void callback(MapLocation location);
	}
}
