/*
 * Performs one blocking HTTP GET or POST built from a parameter map and reports the outcome to an
 * optional listener, which lets it run as a Runnable on TaskManager's pool. sendRequest picks the
 * request builder by method and executes on a fresh client with one timeout for both connect and
 * read. It notifies the listener before returning the body, or an empty string on failure.
 */
package com.sf.lbs.api.util;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpRequest implements Runnable{
	private String method;
	private String url;
	private Map<String,Object> params;
	/**
	 * Milliseconds, applied to both connect and socket read. It is read once per sendRequest, so
	 * it must be set before the request runs.
	 */
	private int httpTimeOut=30000;
	
	public HttpRequest(Context context,String url,Map<String,Object> params,String method){
		this.method	= method;
		this.url = url;
		this.params = params;
	}
	public void setHttpTimeOut(int timeout){
		this.httpTimeOut = timeout;
	}
	public int getHttpTimeOut(){
		return this.httpTimeOut;
	}
	/**
	 * 设置回调接口，
	 * 请求成功时回调返回的字符串，
	 * 请求失败时回调异常的描述字符串，
	 * 它将在sendRequest执行时被调用
	 * **/
	private OnHttpRequestedListener listener;
	public void setListener(OnHttpRequestedListener _listener){
		this.listener = _listener;
	}
	
	/**
	 * Sends every parameter as a UTF-8 form body to the unchanged url. A null value throws
	 * NullPointerException on toString, which sendRequest catches and reports as a failure.
	 */
	private static HttpPost createPostRequest(String url,Map<String,Object> params) throws UnsupportedEncodingException{
		StringBuffer sb = new StringBuffer();
		sb.append(url);
		HttpPost request = new HttpPost(sb.toString());
		// 设定POST参数
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Entry<String, Object> param : params.entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()
					.toString()));
		}
		UrlEncodedFormEntity entity;
		
			entity = new UrlEncodedFormEntity(pairs, "UTF-8");
			request.setEntity(entity);
		
		return request;
	}
	/**
	 * Appends key=value& for each entry with UTF-8 URL-encoded values, then __= and the current
	 * millis, directly after url, so url must already end in ? or &. For example, {len=10, page=0}
	 * at millis 1000 gives url plus len=10&page=0&__=1000, with entries in map order.
	 */
	private static HttpGet createGetRequest(String url,Map<String,Object> params) throws UnsupportedEncodingException{
		StringBuffer sb = new StringBuffer();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Entry<String, Object> param : params.entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()
					.toString()));
			sb.append(param.getKey());
			sb.append("=");
			sb.append(URLEncoder.encode(param.getValue().toString(),"UTF-8"));
			sb.append("&");
		}
		sb.append("__=");
		sb.append(System.currentTimeMillis());
		String requrl = url+sb;
		Log.i("request",requrl );
		return new HttpGet(requrl);
		
	}
	/**
	 * 发送http请求，本方法调用完毕后，会自动返回String格式的返回值。
	 * 但是本方法不能在主线程(UI线程)中调用，否则可能会令程序崩溃。
	 * 建议采用非同步的方式调用。然后在回调接口中获取返回的值。
	 * @return 服务器返回值
	 */
	public String sendRequest(){
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, this.httpTimeOut);
		HttpConnectionParams.setSoTimeout(httpParams, this.httpTimeOut);
		HttpClient client = new DefaultHttpClient(httpParams);
		String resultXML="";
		try {
			HttpUriRequest request;
			// Any method string other than get, in any letter case, is sent as POST. A null method
			// throws inside the try and reaches onRequestFailed.
			if(this.method.equalsIgnoreCase("get")){
				request = createGetRequest(this.url, this.params);
			}else{
				request = createPostRequest(this.url, this.params);
			}
			
			HttpResponse response = client.execute(request);
			// A status other than 200 reaches onRequestFailed and returns "".
			if (200 == response.getStatusLine().getStatusCode()) {
				resultXML = EntityUtils.toString(response.getEntity(), "UTF-8");
				if(this.listener!=null){
					this.listener.onRequestSuccessed(resultXML);
				}
			} else if(this.listener!=null){
				this.listener.onRequestFailed(response.getStatusLine().toString());
			}
		} catch (Exception e) {
			// This catches failures in building, executing and reading the response, and also
			// anything thrown by onRequestSuccessed, so that listener can then receive
			// onRequestFailed as well.
			e.printStackTrace();
			if(this.listener!=null){
				this.listener.onRequestFailed(e.toString());
			}
 
		} finally {
			// The client is created per call, so shutting its connection manager here frees its
			// connections on every path.
			client.getConnectionManager().shutdown();
		}
		// Empty string on any failure, since the listener has already been told.
		return resultXML;
	}
	
	@Override
	public void run() {
		// Runs the request on the executing thread and drops the body, so results reach the caller
		// only through the listener.
		this.sendRequest();
	}
	/**
	 * Http Request回调函数
	 */
	public interface OnHttpRequestedListener{
		/** 
		 * 请求成功时触发该方法
		 * 第一个参数为请求结果的字符串的形式 */
		public void onRequestSuccessed(String result);
		/**
		 * 请求失败时触发该方法
		 * 第一个参数为异常的描述字符串
		 * **/
		public void onRequestFailed(String error);
	}
}
