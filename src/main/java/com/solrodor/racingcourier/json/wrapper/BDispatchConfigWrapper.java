/*
 * Wraps one ODispatchConfig in the dispatch_config field, which the constructor sets as given.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODispatchConfig;

public class BDispatchConfigWrapper {
	
	public ODispatchConfig dispatch_config;
	
	public BDispatchConfigWrapper(ODispatchConfig dispatch_config) {
		this.dispatch_config = dispatch_config;
	}
}
