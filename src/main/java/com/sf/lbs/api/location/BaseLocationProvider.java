/*
 * Abstract base that each location provider extends: subclasses apply options, start, stop and
 * release tracking and return the latest fix, with a five-minute default interval.
 */
package com.sf.lbs.api.location;

abstract class BaseLocationProvider
{
	protected long                     defaultInterval = 300 * 1000L;  // 默认间隔,5分钟
	protected MapLocationClientOption option          = null;
	protected abstract MapLocation getLatestLocation();

	protected abstract void setOption(MapLocationClientOption option);

	/**
	 * 启动定位组件
	 */
	protected abstract void start();

	/**
	 * 停止定位组件
	 */
	protected abstract void stop();

	/**
	 * 释放定位资源
	 */
	protected abstract void destroy();
}
