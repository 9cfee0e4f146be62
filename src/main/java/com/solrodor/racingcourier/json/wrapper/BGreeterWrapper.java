/*
 * Pairs a driver with a list of trips and inherits the constant accessors of BConstantsWrapper.
 * The constructor leaves the inherited constant fields unset, so those accessors see no constants
 * until the fields are assigned.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OTrip;

import java.util.List;

public class BGreeterWrapper extends BConstantsWrapper {

	private static final long serialVersionUID = 9017662661617607021L;

	public ODriver driver;
	public List<OTrip> trips;

	public BGreeterWrapper(ODriver driver, List<OTrip> trips) {
		this.driver = driver;
		this.trips  = trips;
	}
}
