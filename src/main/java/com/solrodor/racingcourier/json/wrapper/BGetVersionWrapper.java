/*
 * Wraps one OVersion in the version field, set by the constructor.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OVersion;

public class BGetVersionWrapper {
	public OVersion version;
	
	public BGetVersionWrapper(OVersion version) {
		this.version = version;
	}
}
