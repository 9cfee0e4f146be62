/*
 * Sends a keyword search to the server address read from Config and delivers parsed results
 * through OnSearchListener. searchAsyn packs the current QueryOpt into parameters and queues an
 * HttpRequest on TaskManager's pool. SearchRequestListener then passes the response body to
 * parseResult and hands the result to the listener. The listener field is read only when the
 * response arrives, so one set after searchAsyn but before the reply is still used.
 */
package com.sf.lbs.api.search;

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
 * 本类用于处理查询功能
 *
 */
public class Search {
	
	private QueryOpt query=null;
	private Context context=null;
	private String serverIp="";
	OnSearchListener searchListener = null;
	private int counter=0;
	
	private HttpRequest.OnHttpRequestedListener requestListener = 
		 new SearchRequestListener(this);
	public QueryOpt getQuery() {
		return query;
	}
	public void setQuery(QueryOpt query) {
		this.query = query;
	}
	public Search(Context context,QueryOpt query){
		this.context = context;
		this.query  = query;
		// Read once here, so later Config changes do not reach this Search.
		this.serverIp = Config.getInstance(context).getSearchServerIP();
	}
	public void setOnSearchListener(OnSearchListener listener){
		this.searchListener = listener;
	}
	/**
	 * 发起异步请求
	 * **/
	public void searchAsyn(){
		StringBuffer url= new StringBuffer();
		url.append("http://");
		url.append(this.serverIp);
		// HttpRequest appends key=value& pairs straight after this text, which is why it ends with
		// &. With keyword bank and the defaults, the query gets len=10, page=0 and name=bank in
		// HashMap order.
		url.append("/?opt=search&");
		Map<String,Object> req_params = new HashMap<String,Object>();
		req_params.put("key", "");
		req_params.put("apiid", "");
		req_params.put("len", this.query.getPageSize());
		req_params.put("adcode",this.query.getCityCode());
		req_params.put("name", this.query.getSearchKeyWord());
		req_params.put("page", this.query.getPageNum());
		HttpRequest request = new HttpRequest(this.context,url.toString(),req_params,"get");
		request.setListener(this.requestListener);
		TaskManager.RunTask(request);
	}
	
	/**
	 * 异步查询的回调接口，当调用searchAsyn()方法后，通过setOnSearchListener(...)设置的回调接口，
	 * 在返回结果后被调用
	 */
	public interface OnSearchListener{
		/**
		 * 当searchAsyn()方法被调用，并接受到服务端的返回结果，本方法会被触发调用。
		 * 用result参数来获取查询结果
		 * @param result 查询结果
		 * @param errorCode 错误码
		 */
		public void onSearched(SearchResult result, int errorCode);
	}
	/**
	 * 解析服务端返回的结果
	 * @param result
	 * @return
	 */
	final SearchResult parseResult(String result) {
		SearchResult searchResult = new SearchResult(this.query);
		try{
			JSONTokener jsontoker = new JSONTokener(result);
			// A body that is not a JSON object fails this cast. Like every error here, it is
			// caught below and leaves data null.
			JSONObject jsobj = (JSONObject) jsontoker.nextValue();
			JSONArray recs = jsobj.getJSONArray("POISet");
			// A response without an integer POISum throws here, so data stays null.
			jsobj.getInt("POISum");
			List<ResultItem> items = new ArrayList<ResultItem>();
			for(int i=0;i<recs.length();i++){
				ResultItem item = new ResultItem();
				JSONObject obj = recs.getJSONObject(i);
				item.setName(obj.getString("name"));
				item.setAddress(obj.getString("address"));
				item.setJaddr(obj.getString("jaddr"));
				item.setMph(obj.getString("mph"));
				item.setAdcode(obj.getString("adcode"));
				item.setType(obj.getString("type"));
				item.setX(obj.getDouble("xcoord"));
				item.setY(obj.getDouble("ycoord"));
				items.add(item);
			}
			// Set only after every record has parsed, so one record missing a field discards them
			// all.
			searchResult.setData(items);
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return searchResult;
	}
}
