package com.sf.lbs.api.location;

import android.os.Bundle;
import android.os.Parcel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 公共定位参数 用于定位器参数设置
 */
public class MapLocationClientOption implements Serializable {
	/**
	 * GPS provider
	 */
	public static final int Mode_Device_Sensors = 1;
	/**
	 * Net(网络模式) provider
	 */
	public static final int Mode_Battery_Saving = 2;
	/**
	 * Hybrid(混合模式)
	 */
	public static final int Mode_Hight_Accuracy = 3;

	/**
	 * 单次定位
	 */
	protected static final int Track_Mode_Single = 1;
	/**
	 * 批量上报
	 */
	protected static final int Track_Mode_Bat = 2;
	private static final long serialVersionUID = 8899566259014622149L;
	// 轨迹定位模式
	private int trackMode = Track_Mode_Single;
	// 轨迹打包间隔 定时发送
	private long packInterval = 30000L;
	// 是否发送定位到服务器
	private boolean needSend = true;
	// 打包一并传输到服务器的内容
	private transient Bundle extrasPara = new Bundle();
	// 默认定位间隔
	private long interval = 20000L;
	// 静止状态网络定位间隔
	private long netStaticInterval = 20000L;
	// 移动状态网络定位间隔
	private long netMoveInterval = 20000L;
	// GPS定位间隔 静止状态
	private long gpsStaticInterval = 5000L;
	// GPS定位间隔 移动状态
	private long gpsMoveInterval = 1000L;
	// 当前定位模式
	private int locationMode = Mode_Hight_Accuracy;
	// http请求超时
	private long httpTimeOut;

	public MapLocationClientOption() {
		this.trackMode = Track_Mode_Bat;
		this.httpTimeOut = 30000L;
	}

	/**
	 * 是否发送定位到服务器
	 */
	public boolean isNeedSend() {
		return needSend;
	}

	/**
	 * 设置是否发送定位到服务器
	 */
	public MapLocationClientOption setNeedSend(boolean needSend) {
		this.needSend = needSend;
		return this;
	}

	/**
	 * 获取轨迹定位模式
	 */
	protected int getTrackMode() {
		return trackMode;
	}

	/**
	 * 获取打包间隔
	 * @return long
	 */
	public long getPackInterval() {
		return packInterval;
	}

	/**
	 * 设置打包间隔
	 * @param packInterval 打包间隔
	 * @return MapLocationClientOption
	 */
	public MapLocationClientOption setPackInterval(long packInterval) {
		this.packInterval = packInterval;
		return this;
	}

	/**
	 * 设置定位间隔
	 * @param interval 定位间隔
	 * @return MapLocationClientOption
	 */
	public MapLocationClientOption setInterval(long interval) {
		this.interval = interval;
		this.netMoveInterval = interval;
		this.netStaticInterval = interval;
		return this;
	}

	/**
	 * 仅设置定位间隔
	 * @param interval 定位间隔
	 * @return MapLocationClientOption
	 */
	protected MapLocationClientOption setIntervalEx(long interval) {
		this.interval = interval;
		return this;
	}

	/**
	 * 获取定位间隔
	 * @return long
	 */
	public long getInterval() {
		return interval;
	}

	/**
	 * 设置gps静默状态定位间隔
	 * @param gpsStaticInterval 间隔
	 * @return MapLocationClientOption
	 */
	public MapLocationClientOption setGPStaticInterval(long gpsStaticInterval) {
		this.gpsStaticInterval = gpsStaticInterval;
		return this;
	}

	/**
	 * 设置gps活动状态定位间隔
	 * @param gpsMoveInterval 间隔
	 * @return MapLocationClientOption
	 */
	public MapLocationClientOption setGPSMoveInterval(long gpsMoveInterval) {
		this.gpsMoveInterval = gpsMoveInterval;
		return this;
	}

	/**
	 * 获取gps静默状态定位间隔
	 * @return long
	 */
	public long getGPStaticInterval() {
		return this.gpsStaticInterval;
	}

	/**
	 * 获取gps活动状态定位间隔
	 * @return long
	 */
	public long getGPSMoveInterval() {
		return this.gpsMoveInterval;
	}

	/**
	 * 获取网络静默状态定位间隔
	 * @return long
	 */
	protected long getNetStaticInterval() {
		return this.netStaticInterval;
	}

	/**
	 * 获取网络活动状态定位间隔
	 * @return long
	 */
	protected long getNetMoveInterval() {
		return this.netMoveInterval;
	}

	/**
	 * 设置http请求超时时间
	 * @param timeOut 超时时间
	 * @return MapLocationClientOption
	 */
	public MapLocationClientOption setHttpTimeOut(long timeOut) {
		this.httpTimeOut = timeOut;
		return this;
	}

	/**
	 * 获取http请求超时时间
	 * @return long
	 */
	public long getHttpTimeOut() {
		return this.httpTimeOut;
	}

	/**
	 * 获取当前定位模式
	 * @return int
	 */
	public int getLocationMode() {
		return locationMode;
	}

	/**
	 * 检查是否启用GPS定位
	 * @param mode 模式
	 * @return boolean
	 */
	public static boolean isGPSProvider(int mode) {
		return ((mode & 1) > 0);
	}

	/**
	 * 检查是否启用网络定位
	 * @param mode 模式
	 * @return boolean
	 */
	public static boolean isNetProvide(int mode) {
		return ((mode & 2) > 0);
	}

	/**
	 * 获取包装参数
	 * @return Bundle
	 */
	public Bundle getExtrasPara() {
		return extrasPara;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeBundle(extrasPara);
			out.writeObject(parcel.marshall());
		} finally {
			parcel.recycle();
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] data = (byte[]) in.readObject();
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			extrasPara = parcel.readBundle(getClass().getClassLoader());
		} finally {
			parcel.recycle();
		}
	}
}
