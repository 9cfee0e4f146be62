/*
 * Holds a type string, an OMessage and an ODispatchConfig, all public and null until set.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODispatchConfig;
import com.solrodor.racingcourier.json.OMessage;

public class MDispatchConfigWrapper {
    public String type;
    public OMessage message;
    public ODispatchConfig dispatch_config;
}
