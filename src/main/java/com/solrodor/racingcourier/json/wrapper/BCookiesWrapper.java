/*
 * Serializable holder for a single OCookie, set by direct field assignment.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OCookie;

import java.io.Serializable;

public class BCookiesWrapper implements Serializable {

	public OCookie cookie;
}
