/*
 * Builds a location message made of a type string, a vehicle created from a uuid, and a list of
 * coordinates. The coordinates can be passed as varargs or as a list.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.OVehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MCourierGpsLocationWrapper {
    /**
     * The constructors do not apply this value on their own, so callers must pass it as type when
     * they want it.
     */
    public static final String TYPE_VEHICLE_GPS_UPDATE = "VEHICLE_GPS_UPDATE";
    public String type;
    public OVehicle vehicle;
    public List<OCoordinate> coordinates;
    public MCourierGpsLocationWrapper() {
    }
    /**
     * Copies the varargs into a new ArrayList, so changes to the caller's array do not reach this
     * list. Calling it with no coordinates gives an empty list rather than null.
     */
    public MCourierGpsLocationWrapper(String type, String uuid, OCoordinate... coordinates) {
        this.type = type;
        this.vehicle = new OVehicle(uuid);
        this.coordinates = new ArrayList<OCoordinate>();
        Collections.addAll(this.coordinates, coordinates);
    }
    /**
     * Stores the given list itself, so later changes by the caller show up here, and a null list
     * stays null.
     */
    public MCourierGpsLocationWrapper(String type, String uuid, List<OCoordinate> coordinates) {
        this.type = type;
        this.vehicle = new OVehicle(uuid);
        this.coordinates = coordinates;
    }
}
