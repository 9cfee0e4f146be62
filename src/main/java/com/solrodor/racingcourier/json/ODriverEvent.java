/*
 * Holds one driver event as its time, a DriverEventType, the OEvent.SourceType that raised it and
 * a string-keyed detail map. Both nested enums return the text passed to each constant from
 * toString. For DriverEventType that text equals the constant name, while DriverFromType gives the
 * lower-case forms main and in_trip.
 */
package com.solrodor.racingcourier.json;

import java.util.Date;
import java.util.HashMap;

public class ODriverEvent {
    /**
     * Three public string constants whose values are the lower-case words coordinate, from and
     * cancel_reason.
     */
    public static final String COORDINATE = "coordinate";
    public static final String FROM = "from";
    public static final String CANCEL_REASON = "cancel_reason";

    public enum DriverFromType {
        MAIN("main"),
        IN_TRIP("in_trip");

        private String text;

        private DriverFromType(String text) {
            this.text = text;
        }


        @Override
        public String toString() {
            return text;
        }
    }

    public enum DriverEventType {
        REGISTER("REGISTER"),
        GET_ONLINE("GET_ONLINE"),
        GET_OFFLINE("GET_OFFLINE"),
        GET_READY("GET_READY"),
        GET_WORKING("GET_WORKING"),
        GET_DISABLED("GET_DISABLED");

        private String text;

        private DriverEventType(String text) {
            this.text = text;
        }


        @Override
        public String toString() {
            return text;
        }
    }

    public Date createdAt;
    public DriverEventType type;
    public OEvent.SourceType source;
    public HashMap<String, Object> detail;

    /**
     * Stores the given references as they are. The detail map is kept, not copied, so later
     * changes the caller makes to it show through this event.
     */
    public ODriverEvent(Date createdAt, DriverEventType type, OEvent.SourceType source, HashMap<String, Object> detail) {
        this.createdAt = createdAt;
        this.type = type;
        this.source = source;
        this.detail = detail;
    }
}
