package com.sf.lbs.api.location;

import android.content.Context;

/**
 * 腾讯定位. Tencent's location SDK is in neither the tree nor a registry, so this channel runs on
 * the system providers like the default one; its points are tagged "tx".
 */
final class TencentLocationProvider extends DefaultLocationProvider {

	TencentLocationProvider(Context context, NetLocator.LocatCallback callback) {
		super(context, callback, "tx");
	}
}
