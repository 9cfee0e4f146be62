/*
 * Builds a status message for a driver identified only by a uuid, tagged with a vehicle status
 * type.
 */
package com.solrodor.racingcourier.json.wrapper;

public class MCourierStatusWrapper{
    public VehicleStatusType type;
    public ODriverInfo driver;
    public MCourierStatusWrapper(){
    }
    /**
     * Defaults the type to VEHICLE_ONLINE, which is the enum's only value.
     */
    public MCourierStatusWrapper(String uuid){
        this.type = VehicleStatusType.VEHICLE_ONLINE;
        driver = new ODriverInfo();
        driver.uuid = uuid;
    }
    public MCourierStatusWrapper(VehicleStatusType type, String uuid){
        this.type = type;
        driver = new ODriverInfo();
        driver.uuid = uuid;
    }

    /**
     * toString returns the stored text, which matches the constant name, so VEHICLE_ONLINE prints
     * as VEHICLE_ONLINE.
     */
    public static enum VehicleStatusType{
        VEHICLE_ONLINE("VEHICLE_ONLINE");

        VehicleStatusType(String value){
            text = value;
        }
        private String text;
        @Override
        public String toString() {
            return text;
        }

    }

    public static class ODriverInfo{
        public String uuid;
    }
}
