/*
 * Pairs an ODriver with an OMessage; the constructor stores both references without checking them.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OMessage;

public class BBindSFPayWrapper {

	public ODriver driver;
	public OMessage message;

	public BBindSFPayWrapper(ODriver driver, OMessage message) {

		this.driver  = driver;
		this.message = message;
	}
}
