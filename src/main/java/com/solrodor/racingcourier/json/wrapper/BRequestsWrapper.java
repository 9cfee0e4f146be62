/*
 * Holds a list of ORequest values, which stays null until assigned.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ORequest;

import java.util.List;

public class BRequestsWrapper {
    public List<ORequest> requests;
}
