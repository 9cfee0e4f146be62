package com.sf.lbs.api.location;

import android.os.Handler;
import android.os.Message;

/**
 * 定位过程控制包装（刷新频率控制）.
 */
final class TraceRefreshHandler extends Handler {

	private BaiduTraceLocator owner;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, which must have one.
	 */
	TraceRefreshHandler(BaiduTraceLocator owner) {
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
		case 0:
			// Each message triggers a poll, and the poll reschedules itself while tracing is on.
			owner.pollLocation();
			break;
		}
	}
}
