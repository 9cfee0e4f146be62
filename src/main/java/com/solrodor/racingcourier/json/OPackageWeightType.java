package com.solrodor.racingcourier.json;

import java.io.Serializable;

public class OPackageWeightType implements Serializable {
    private static final long serialVersionUID = 9221634378428576650L;

    public Double weight;
    public String name;

    /**
     * Sets weight only when the string is one or more ASCII digits. For example, "12" gives 12.0,
     * while "1.5", "-3" or an empty string leave weight null. A null weight string throws
     * NullPointerException.
     */
    public OPackageWeightType(String name, String weight) {
        this.name = name;
        if (weight.matches("^[\\d]+$")) {
            this.weight = Double.valueOf(weight);
        }
    }
}
