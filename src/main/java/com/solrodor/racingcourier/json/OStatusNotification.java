/*
 * Three status flags for network, GPS and driver working state; each defaults to false.
 */
package com.solrodor.racingcourier.json;

public class OStatusNotification {
    public boolean isCommunicationNetworkWork;
    public boolean isGpsWork;
    public boolean isDriverWorking;
}
