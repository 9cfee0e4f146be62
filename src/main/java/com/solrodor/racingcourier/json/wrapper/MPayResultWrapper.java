/*
 * Holds an OMessage, a trip list and one request, along with what BConstantsWrapper supplies.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OMessage;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OTrip;

import java.util.List;

public class MPayResultWrapper extends BConstantsWrapper {
    private static final long serialVersionUID = 6892301279494230252L;
    public OMessage message;
    public List<OTrip> trips;
    public ORequest request;
}
