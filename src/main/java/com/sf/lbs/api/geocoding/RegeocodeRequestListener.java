/*
 * Routes HTTP replies back to a Geocode: on success it parses the body into a RegeocodeResult and
 * passes it to that Geocode's listener. Nothing is parsed while no listener is set.
 */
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
		if (geocode.listener != null){
			RegeocodeResult regeocodeResult = geocode.parseRegeocodeResult( s );
			geocode.listener.onRegeocodeQuery(regeocodeResult);
		}
	}
	/**
	 * On failure the listener is notified with a null result.
	 */
	@Override
	public final void onRequestFailed(String s){
		if (geocode.listener != null){
			geocode.listener.onRegeocodeQuery(null);
		}
	}

}
