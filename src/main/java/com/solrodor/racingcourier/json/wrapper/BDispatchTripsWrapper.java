/*
 * Carries a list of trips with a dispatch summary and, by extending BConstantsWrapper, a constants
 * map. The constructor fills constants, so inherited accessors such as getDispatchMap read from
 * the map passed here.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODispatchSummary;
import com.solrodor.racingcourier.json.OTrip;

import java.util.List;
import java.util.Map;

public class BDispatchTripsWrapper extends BConstantsWrapper {

	private static final long serialVersionUID = 935333066121968975L;

	public ODispatchSummary summary;

	public List<OTrip> trips;

	public BDispatchTripsWrapper(List<OTrip> trips, ODispatchSummary summary, Map<String,Object> constants) {
		this.trips = trips;
		this.summary = summary;
		this.constants = constants;
	}
}
