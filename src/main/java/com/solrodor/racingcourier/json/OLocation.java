/*
 * Pairs a coordinate with an address.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;

public class OLocation implements Serializable {
    private static final long serialVersionUID = -506569602506679876L;
    public OCoordinate coordinate;
    public OAddress address;

    /**
     * Compares only latitude and longitude, using exact equality, and ignores the address. For
     * example, 31.2 and 31.2000001 count as different places. A null argument or a null coordinate
     * on either side throws NullPointerException.
     */
    public boolean isSameAddress(OLocation location) {
        double locationLatitude = location.coordinate.latitude;
        double locationLongitude = location.coordinate.longitude;

        return coordinate.latitude == locationLatitude && coordinate.longitude == locationLongitude;
    }
}
