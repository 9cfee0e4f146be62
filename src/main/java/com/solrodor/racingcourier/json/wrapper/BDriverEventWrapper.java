/*
 * Wraps one ODriverEvent in the event field, set by the constructor.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODriverEvent;

public class BDriverEventWrapper {
	
	public ODriverEvent  event;
	
	public BDriverEventWrapper(ODriverEvent event) {
		this.event = event;
	}
}
