package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OTripEvent;

/**
 * Wraps one OTripEvent. The explicit super() call only reaches Object's constructor, because the
 * class extends nothing else.
 */
public class BTripEventWrapper {
    public OTripEvent event;

    public BTripEventWrapper(OTripEvent oTripEvent) {
        super();
        this.event = oTripEvent;
    }
}
