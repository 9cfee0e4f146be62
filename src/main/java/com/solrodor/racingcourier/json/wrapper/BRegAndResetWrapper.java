/*
 * Holds a driver, a token and an error. The two-argument constructor fills driver and token and
 * leaves error null, while the empty constructor leaves all three null.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OError;
import com.solrodor.racingcourier.json.OToken;

public class BRegAndResetWrapper {
    public ODriver driver;
    public OToken token;
    public OError error;

    public BRegAndResetWrapper() {
    }

    public BRegAndResetWrapper(ODriver driver, OToken token) {
        this.driver = driver;
        this.token = token;
    }
}
