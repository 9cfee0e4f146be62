/*
 * Wraps one OConstant, stored by the constructor as given.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OConstant;

public class BCityWrapper {
	public OConstant  constant;
	
	public BCityWrapper(OConstant constant) {
		this.constant = constant;

	}
}
