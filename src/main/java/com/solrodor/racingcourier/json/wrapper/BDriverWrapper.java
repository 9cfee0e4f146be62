/*
 * Wraps one ODriver, stored by the constructor as given.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODriver;

public class BDriverWrapper {
	
	public ODriver driver;
	
	public BDriverWrapper(ODriver driver) {
		
		this.driver = driver;
	}
}
