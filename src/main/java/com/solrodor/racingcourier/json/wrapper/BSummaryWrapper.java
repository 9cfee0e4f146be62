/*
 * Wraps one ODriver.ODriverSummary, the summary type nested in ODriver, set through the
 * constructor.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODriver;

public class BSummaryWrapper {
    public ODriver.ODriverSummary summary;

    public BSummaryWrapper(ODriver.ODriverSummary summary) {
        this.summary = summary;
    }
}
