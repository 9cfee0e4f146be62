package com.sf.lbs.api.geocoding;

import com.sf.lbs.api.util.HttpRequest;

final class RegeocodeRequestListener implements
		HttpRequest.OnHttpRequestedListener {

	private Geocode geocode;

	RegeocodeRequestListener(Geocode geocode) {
		this.geocode = geocode;
	}
	@Override
	public final void onRequestSuccessed(String s ){
		// Without a listener the response is not parsed at all.
		if (geocode.listener != null){
			RegeocodeResult regeocodeResult = geocode.parseRegeocodeResult( s );
			geocode.listener.onRegeocodeQuery(regeocodeResult);
		}
	}
	/**
	 * Failures are ignored, and no callback reaches the listener.
	 */
	@Override
	public final void onRequestFailed(String s){
	}

}
