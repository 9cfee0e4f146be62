/*
 * Carries a notice's type, reason and message, the same string fields as OError but without a
 * timestamp.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;

public class ONotice implements Serializable {
    private static final long serialVersionUID = 1072611547046418392L;
    public String type;
    public String reason;
    public String message;
}
