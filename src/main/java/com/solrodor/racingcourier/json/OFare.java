/*
 * Holds a trip's fare figures as nullable Float fields, so a missing amount stays null rather than
 * becoming zero.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;

public class OFare implements Serializable{
    private static final long serialVersionUID = -5645203793603480508L;
    public Float total;
    public Float fee;
    public Float income;
    public Float bonus;


}
