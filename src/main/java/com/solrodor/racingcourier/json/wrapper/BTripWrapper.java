/*
 * Wraps a single OTrip, optionally together with the inherited constants map.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OTrip;

import java.util.Map;

public class BTripWrapper extends BConstantsWrapper {
    private static final long serialVersionUID = -4389794614431602121L;
    public OTrip trip;

    /**
     * Leaves the inherited constants as BConstantsWrapper initialises them. Use the two-argument
     * form to set the map.
     */
    public BTripWrapper(OTrip trip) {
        this.trip = trip;
    }

    public BTripWrapper(OTrip trip, Map<String, Object> constants) {
        this.trip = trip;
        this.constants = constants;
    }
}
