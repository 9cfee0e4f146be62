/*
 * Pairs an ODriver with an OMessage. Both are required by the only constructor and stored as
 * given.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OMessage;

public class BRegistrationWrapper {
    public ODriver driver;
    public OMessage message;

    public BRegistrationWrapper(ODriver driver, OMessage message) {
        this.driver = driver;
        this.message = message;
    }
}
