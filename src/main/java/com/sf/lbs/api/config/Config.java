/*
 * Loads config.properties from the app assets once and returns its server and SDK version entries
 * as strings. getInstance creates one shared instance on the first call and keeps the context
 * given then; later contexts are ignored. A getter returns null when its key is absent, or when
 * the file could not be read and Properties stayed empty.
 */
package com.sf.lbs.api.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取检索服务器IP配置信息 
 */
public class Config {
	public static String KEY_LOC_SERVER = "LOC_SERVER";
	public static String KEY_SEARCH_SERVER = "SEARCH_SERVER";
	public static String KEY_GEOCODE_SERVER = "GEOCODE_SERVER";
	public static String KEY_REGEOCODE_SERVER = "REGEOCODE_SERVER";
	private static String keySdkVerName = "SDK_VER_NAME";
	private static String keySdkVerCode = "SDK_VER_CODE";
	private Context context;
	private static Config instance;
	private Properties properties = null; // properties类
	private Config(Context context) {
		this.context = context;
		properties = new Properties();
		InputStream is;
		try {
			is = this.context.getAssets().open("config.properties");
			properties.load(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();

		}
	}
	public synchronized static Config getInstance(Context context){
		if (instance == null){
			instance = new Config(context);
		}
		return instance;
	}
	
	/**
	 * 获取定位服务器IP
	 * @return
	 */
	public String getLocServerIP(){
		// Reads through the static instance, which is this same object whenever it came from
		// getInstance.
		return this.instance.properties.getProperty(KEY_LOC_SERVER);
	}
	
	/**
	 * 获取搜索服务器IP
	 * @return
	 */
	public String getSearchServerIP(){
		return properties.getProperty(KEY_SEARCH_SERVER);
	}
	
	/**
	 * 获取地理编码服务器IP
	 * @return
	 */
	public String getGeocodeServerIP(){
		return properties.getProperty(KEY_GEOCODE_SERVER);
	}
	
	/**
	 * 获取逆地理编码服务器IP
	 * @return
	 */
	public String getRegeocodeServerIP(){
		return properties.getProperty(KEY_REGEOCODE_SERVER);
	}
	
	public String getSdkVerName() {
		return properties.getProperty(keySdkVerName);
	}
	public String getSdkVerCode() {
		return properties.getProperty(keySdkVerCode);
	}
}
