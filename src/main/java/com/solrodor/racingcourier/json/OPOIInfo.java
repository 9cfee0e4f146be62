/*
 * Point-of-interest record with an id, name, city, district, coordinate and creation time, all
 * public and Serializable.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.Date;

public class OPOIInfo implements Serializable {
    private static final long serialVersionUID = 1735607255410512155L;
    public String id;
    public String name;
    public String city;
    public String district;
    public OCoordinate coordinate;
    public Date created_at;
}
