/*
 * Wraps one ODevice, stored by the constructor as given.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODevice;

public class BDeviceWrapper {
	
	public ODevice device;
	
	public BDeviceWrapper(ODevice device) {
		
		this.device = device;
	}
}
