/*
 * Extends the directed check response with a list of trips.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OError;
import com.solrodor.racingcourier.json.ONotice;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OTrip;

import java.util.List;

public class BOrderDirectedResponseWrapper extends BOrderDirectedCheckResponseWrapper {
    private static final long serialVersionUID = 5820562439166100374L;
    /**
     * The constructor does not set this field, so trips stays null until it is assigned after
     * construction.
     */
    public List<OTrip> trips;

    public BOrderDirectedResponseWrapper(List<ORequest> requests, OError error, ONotice notice) {
        super(requests, error, notice);
    }
}
