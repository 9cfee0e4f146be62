/*
 * Describes one package: its source and target locations, weight, item count, status, tracking
 * number, region, events and eta.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.List;

public class OPackage implements Serializable {
    private static final long serialVersionUID = 2322033561234904273L;
    public String uuid;
    public String type;
    public String comments;
    public OLocation source;
    public OLocation target;
    /**
     * A nullable Double, so an unknown weight stays null rather than zero.
     */
    public Double weight;
    public Integer item_amount;
    public String status;
    public String tracking_number;
    public String region;
    /**
     * Holds OTripEvent entries, not ORequestEvent.
     */
    public List<OTripEvent> events;
    public String eta;
}
