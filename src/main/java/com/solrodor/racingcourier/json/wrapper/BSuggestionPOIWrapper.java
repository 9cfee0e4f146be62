/*
 * Holds a list of OPOIInfo points, which stays null until assigned.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OPOIInfo;

import java.util.List;

public class BSuggestionPOIWrapper {
    public List<OPOIInfo> pois;
}
