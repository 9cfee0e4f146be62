/*
 * Wraps a trip list together with the inherited constants map, and the constructor sets both.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OTrip;

import java.util.List;
import java.util.Map;

public class BTripListWrapper extends BConstantsWrapper {
    private static final long serialVersionUID = -2123552486299447871L;
    public List<OTrip> trips;

    public BTripListWrapper(List<OTrip> trips, Map<String, Object> constants) {
        super();
        this.trips = trips;
        // Assigns the caller's map directly, so this wrapper and the caller share the same map
        // instance rather than a copy.
        this.constants = constants;
    }
}
