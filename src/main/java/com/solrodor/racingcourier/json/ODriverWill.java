/*
 * Pairs an ODriver with a free-form type string; both public fields start null.
 */
package com.solrodor.racingcourier.json;

public class ODriverWill {
    public ODriver driver;
    public String type;
}
