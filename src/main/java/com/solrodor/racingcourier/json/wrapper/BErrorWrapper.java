/*
 * Holds one OError; there is only a no-argument constructor, so error is set by assignment.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OError;

public class BErrorWrapper {

	public OError error;

	public BErrorWrapper() {

	}
}
