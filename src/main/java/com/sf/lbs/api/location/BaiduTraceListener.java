package com.sf.lbs.api.location;

import com.baidu.trace.OnEntityListener;
import com.baidu.trace.TraceLocation;

/**
 * 百度轨迹定位回调监听器.
 */
final class BaiduTraceListener extends OnEntityListener {

	private BaiduTraceLocator owner;

	BaiduTraceListener(BaiduTraceLocator owner) {
		this.owner = owner;
	}

	@Override
	public final void onRequestFailedCallback(String message) {

	}

	@Override
	public final void onReceiveLocation(TraceLocation location) {
		// The latest location is updated first, and the same object is then cached locally.
		owner.lastLocation = owner.toMapLocation(location);
		// 本地缓存
		owner.netLocator.cacheLocation(owner.lastLocation);
	}
}
