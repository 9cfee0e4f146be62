/*
 * Returns LocationService's latest cached fix for every request, ignoring uri and data; it is null
 * when there is no fix.
 */
package com.solrodor.racingcourier.service;

import android.net.Uri;

import java.io.Serializable;

import xcoding.commons.util.ObjectProvider;

public class LocationProvider extends ObjectProvider {
	@Override
	public Serializable execute(Uri uri, Serializable data) {
		return LocationService.CURRENT_LAST_LOCATION;
	}
}
