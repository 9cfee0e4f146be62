/*
 * Groups a device, a driver and an untyped merchant value. The two-argument constructor fills
 * device and driver and leaves merchant null.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODevice;
import com.solrodor.racingcourier.json.ODriver;

public class BLoginInfoWrapper {
    public ODevice device;
    public ODriver driver;
    public Object merchant;

    public BLoginInfoWrapper() {
    }

    public BLoginInfoWrapper(ODevice device, ODriver driver) {
        this.device = device;
        this.driver = driver;
    }
}
