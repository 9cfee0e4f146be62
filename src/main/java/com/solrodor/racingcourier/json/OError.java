/*
 * Carries an error's time, type, reason and message as public fields with no behaviour.
 */
package com.solrodor.racingcourier.json;

import java.util.Date;

public class OError {
    public Date timestamp;
    public String type;
    public String reason;
    public String message;


}
