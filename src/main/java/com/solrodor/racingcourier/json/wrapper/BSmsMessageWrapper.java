/*
 * Wraps one OMessage, which is given through the only constructor.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OMessage;

public class BSmsMessageWrapper {
    public OMessage message;

    public BSmsMessageWrapper(OMessage message) {
        this.message = message;
    }
}
