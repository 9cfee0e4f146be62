/*
 * Message holder that carries a TripTypes tag and, depending on the constructor, either a single
 * trip with an expiry or a message with a trip list. The summary field is never set by any
 * constructor, and the empty constructor leaves every field null.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODispatchSummary;
import com.solrodor.racingcourier.json.OMessage;
import com.solrodor.racingcourier.json.OTrip;

import java.util.Date;
import java.util.List;

public class MTripWrapper extends BConstantsWrapper{
    private static final long serialVersionUID = -566558838867136165L;

    /**
     * Each constant's type string equals its own name, and toString returns it, so TRIP_SYNC
     * prints as TRIP_SYNC.
     */
    public static enum TripTypes {
        TRIP_QUOTE("TRIP_QUOTE"),
        TRIP_CANCEL("TRIP_CANCEL"),
        TRIP_ROUTE("TRIP_ROUTE"),
        TRIP_SYNC("TRIP_SYNC"),
        TRIP_PAY("TRIP_PAY"),
        USER_MESSAGE("USER_MESSAGE"),
        DISPATCH_CONFIG_UPDATE("DISPATCH_CONFIG_UPDATE"),
        UPDATE_PUSH_TAGS("UPDATE_PUSH_TAGS")
        ;

        TripTypes(String type){
            this.type = type;
        }
        public String type;

        @Override
        public String toString() {
            return type;
        }
    };

    public MTripWrapper(){
    }
    /**
     * Creates a trip from the uuid alone and stores the expiry. message, trips and summary stay
     * null.
     */
    public MTripWrapper(TripTypes type, String uuid, Date expires){
        this.type = type;
        trip = new OTrip(uuid);
        this.expires = expires;
    }
    /**
     * Sets the message and the trip list and leaves trip, expires and summary null.
     */
    public MTripWrapper(TripTypes type, OMessage message, List<OTrip> trips){
        this.type = type;
        this.message = message;
        this.trips = trips;
    }

    public ODispatchSummary summary;
    public OMessage message;
    public List<OTrip> trips;
    public OTrip trip;
    public TripTypes type;
    public Date expires;
}
