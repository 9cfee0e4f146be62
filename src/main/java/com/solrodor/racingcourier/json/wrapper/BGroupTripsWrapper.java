/*
 * Holds a group id with its trips and request, and decides whether another copy of the same group
 * differs from this one. hasChanged collects trip uuids, trip checksums and the checksums of each
 * trip's request from both sides. It then compares these as membership sets, so order and repeat
 * counts are ignored.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OTrip;

import java.util.ArrayList;
import java.util.List;

public class BGroupTripsWrapper extends BConstantsWrapper {
    private static final long serialVersionUID = -1777874652161073309L;
    public String group_id;
    public List<OTrip> trips;
    public ORequest request;

    /**
     * Returns false only when the other wrapper is non-null, has an equal group_id and holds the
     * same uuids, trip checksums and request checksums; any other case returns true. group_id,
     * both trip lists and every trip's request must be non-null, or a NullPointerException is
     * thrown.
     */
    public boolean hasChanged(BGroupTripsWrapper compareTripsWrapper) {
        boolean hasChanged = true;
        if (compareTripsWrapper != null && group_id.equals(compareTripsWrapper.group_id)) {
            List<String> uuids = new ArrayList<String>();
            List<String> tripChecksums = new ArrayList<String>();
            List<String> requestChecksums = new ArrayList<String>();
            for (OTrip trip : trips) {
                uuids.add(trip.uuid);
                tripChecksums.add(trip.checksum);
                requestChecksums.add(trip.request.checksum);
            }
            List<String> compareUuids = new ArrayList<String>();
            List<String> compareTripChecksums = new ArrayList<String>();
            List<String> compareRequestChecksums = new ArrayList<String>();
            for (OTrip trip : compareTripsWrapper.trips) {
                compareUuids.add(trip.uuid);
                compareTripChecksums.add(trip.checksum);
                compareRequestChecksums.add(trip.request.checksum);
            }
            // Mutual containsAll checks membership only, so [a, a, b] and [b, a] count as equal.
            // If the uuid sets differ, hasChanged stays true and the checksums are not compared.
            if (uuids.containsAll(compareUuids) && compareUuids.containsAll(uuids)) {
                boolean tripFlag = !(tripChecksums.containsAll(compareTripChecksums) && compareTripChecksums.containsAll(tripChecksums));
                boolean requestFlag = !(requestChecksums.containsAll(compareRequestChecksums) && compareRequestChecksums.containsAll(requestChecksums));
                hasChanged = tripFlag || requestFlag;
            }
        }
        return hasChanged;
    }
}
