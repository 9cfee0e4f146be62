/*
 * Pairs one ORequestEvent with an optional list of related ORequest values.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.ORequestEvent;

import java.util.List;

public class BRequestEventWrapper {
    public ORequestEvent event;
    public List<ORequest> requests;

    /**
     * Leaves requests null. Use the two-argument form when the requests are known at construction.
     */
    public BRequestEventWrapper(ORequestEvent oRequestEvent) {
        this.event = oRequestEvent;
    }

    public BRequestEventWrapper(ORequestEvent oRequestEvent, List<ORequest> requests) {
        this.event = oRequestEvent;
        this.requests = requests;
    }
}
