/*
 * Holds a trip list along with an OError and an ONotice, plus the state inherited from
 * BConstantsWrapper.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OError;
import com.solrodor.racingcourier.json.ONotice;
import com.solrodor.racingcourier.json.OTrip;

import java.util.List;

public class BSortTripsWrapper extends BConstantsWrapper {
    public List<OTrip> trips;
    public OError error;
    public ONotice notice;
}
