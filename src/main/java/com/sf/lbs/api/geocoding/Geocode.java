/*
 * Sends reverse-geocoding requests over HTTP and turns the JSON reply into a RegeocodeResult for a
 * registered listener. regeocodeQuery records the query, builds a GET request to the geocode
 * server named in Config, and passes it to TaskManager. RegeocodeRequestListener then calls
 * parseRegeocodeResult and hands the result to listener.
 */
package com.sf.lbs.api.geocoding;

import android.content.Context;

import com.sf.lbs.api.config.Config;
import com.sf.lbs.api.util.HttpRequest;
import com.sf.lbs.api.util.TaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 地址编码，包括地理编码与逆地理编码 *
 */
public class Geocode {
	private Context context;
	/**
	 * Read once in the constructor, so later configuration changes do not reach an existing
	 * instance.
	 */
	private String serverAddress = "";
	private RegeocodeQuery lastQuery;
	public interface OnGeocodeQueryListener{
		public void onGeocodeQuery();
		public void onRegeocodeQuery(RegeocodeResult result);
	}
	/**
	 * Package-private so RegeocodeRequestListener can check and call it; while it is null, replies
	 * are not parsed.
	 */
	OnGeocodeQueryListener listener = null;

	private HttpRequest.OnHttpRequestedListener httpListener = new RegeocodeRequestListener(
			this);
	
	public Geocode(Context context) {
		this.context = context;
		serverAddress = Config.getInstance(context).getGeocodeServerIP();
	}
	
	/**
	 * 地理编码查询
	 * @param geocodequery
	 */
	public void geocodeQuery(GeoCodeQuery geocodequery){
	}
	
	/**
	 * 逆地理编码查询
	 * @param regeocodequery
	 */
	public void regeocodeQuery(RegeocodeQuery regeocodequery) {
		// Only the latest query is kept, so a reply is tagged with whichever query was issued
		// last.
		lastQuery = regeocodequery;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("http://").append(serverAddress).append("/?");
		stringBuffer.append("opt=regeocoding").append("&");

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("key","");
		params.put("apiid","");
		params.put("x",regeocodequery.getX());
		params.put("y",regeocodequery.getY());
		params.put("adcode",regeocodequery.getCitycode());
		HttpRequest mRequest = new HttpRequest(context,
				stringBuffer.toString(), params, "get");
		mRequest.setListener(httpListener);
		TaskManager.RunTask(mRequest);
	}

	/**
	 * 设置监听回调函数
	 * @param listener
	 */
	public void setOnGeocodeQueryListener(OnGeocodeQueryListener listener) {
		this.listener = listener;
	}

	final RegeocodeResult parseRegeocodeResult(String s) {
		RegeocodeResult regeocodeResult = new RegeocodeResult(lastQuery);
		try {
			JSONTokener jsonTokener = new JSONTokener(s);
			JSONObject obj = (JSONObject) jsonTokener.nextValue();
			List<RegeocodeAddress> addresses = new ArrayList<RegeocodeAddress>();
			// Expects an object holding a regeo array. Every element needs all nine fields; a
			// missing field or a wrong type throws.
			JSONArray regeo = obj.getJSONArray("regeo");
			for (int i = 0; i < regeo.length(); i++) {
				RegeocodeAddress regeocodeAddress = new RegeocodeAddress();
				JSONObject jsonObject = regeo.getJSONObject(i);
				regeocodeAddress.setAdcode(jsonObject.getString("adcode"));
				regeocodeAddress.setAddress(jsonObject.getString("address"));
				regeocodeAddress.setId(jsonObject.getString("id"));
				regeocodeAddress.setJaddr(jsonObject.getString("jaddr"));
				regeocodeAddress.setMph(jsonObject.getString("mph"));
				regeocodeAddress.setName(jsonObject.getString("name"));
				regeocodeAddress.setType(jsonObject.getString("type"));
				regeocodeAddress.setX(jsonObject.getDouble("xcoord"));
				regeocodeAddress.setY(jsonObject.getDouble("ycoord"));
				addresses.add(regeocodeAddress);
			}
			regeocodeResult.setRegeocodeAddress(addresses);

		} catch (Throwable throwable) {
			throwable.printStackTrace();
			return regeocodeResult;
		}

		return regeocodeResult;
	}
}
