/*
 * Price quote holding its uuid, expiry time, price and real price, vehicle type, package type and
 * request time.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.Date;

public class OQuote implements Serializable {
    private static final long serialVersionUID = -9069174892458509306L;
    public String uuid;
    public Date expire_time;
    public Double price;
    public Double real_price;
    /**
     * Reuses the enum nested in OVehicle, so only that enum's constants are valid here.
     */
    public OVehicle.VehicleType vehicle_type;
    public String package_type;
    public Date request_time;
}
