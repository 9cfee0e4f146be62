/*
 * Compact trip with a uuid, pick-up and drop-off locations and an OFare.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;

public class OSimpleTrip implements Serializable {

    private static final long serialVersionUID = 1L;
    public String uuid;
    public OLocation pick_up;
    public OLocation drop_off;
    public OFare fare;
}
