/*
 * Package type whose constructor sets only code and name. The description, the weight bounds and
 * the list of weight segments stay null until they are assigned.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.List;

public class OPackageType implements Serializable {
    public String code;
    public String name;
    public String description;
    public Integer weight_max;
    public Integer weight_min;
    public List<OPackageWeightType> weight_segment;

    public OPackageType(String code, String name) {
        this.code = code;
        this.name = name;
    }

}
