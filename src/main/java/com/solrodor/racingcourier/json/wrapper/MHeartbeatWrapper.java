/*
 * Builds a message with a type string and a new ODriver that carries only the given uuid.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODriver;

public class MHeartbeatWrapper {
    public String type;
    public ODriver driver;

    public MHeartbeatWrapper(String type, String uuid) {
        this.type = type;
        this.driver = new ODriver();
        driver.uuid = uuid;
    }
}
