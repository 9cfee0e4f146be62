/*
 * Keeps the app's current driver and trip state, reading and writing everything through SPManager
 * rather than holding it in fields. A trip list from the server is reduced by setTrips to a
 * current trip (the first entry), a next trip, a merged step count and a pick-up group for the
 * current trip's group, all stored together. setTrips snapshots the stored trip and group before
 * rewriting them so it can report whether anything visible changed. updateCurrentTripInfo patches
 * one trip in place, updating both the stored current trip and its copy inside the stored group.
 */
package com.solrodor.racingcourier.manager;

import android.text.TextUtils;

import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.wrapper.BGroupTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;

import java.util.ArrayList;
import java.util.List;

public class StoreDataManager {


    private static StoreDataManager instance = null;

    /**
     * Creates the single instance on the first call; the class holds no other state, so every
     * getter reflects whatever SPManager currently holds.
     */
    public static StoreDataManager getInstance() {
        if (instance == null) {
            instance = new StoreDataManager();
        }
        return instance;
    }

    private StoreDataManager() {

    }

    public ODriver getCurrentDriver() {

        return SPManager.getInstance().getDriverObject();
    }

    public void setCurrentDriver(ODriver driver) {
        SPManager.getInstance().setDriverObject(driver);
    }

    /**
     * Yields null when no driver is stored.
     */
    public ODriver.DriverStatusType getCurrentDriverStatus() {
        ODriver driver = getCurrentDriver();
        return driver != null ? driver.status : null;
    }

    /**
     * The status is applied only when a driver is stored, but the result is written back through
     * setCurrentDriver in both cases.
     */
    public void setCurrentDriverStatus(ODriver.DriverStatusType status) {
        ODriver driver = getCurrentDriver();
        if (driver != null) {
            driver.status = status;
        }
        setCurrentDriver(driver);
    }


    /**
     * Returns true when a current trip appears or disappears, or when the stored trip differs by
     * OTrip.hasChanged from the new one; the old and new values are read before and after
     * setTripsImpl, so this call order matters.
     */
    public boolean setTrips(BTripListWrapper tripWrapper) {
        boolean hasChanged = false;
        BTripWrapper oldTrip = getCurrentTrip();
        BGroupTripsWrapper oldGroupTripsData = getGroupTrips();

        setTripsImpl(tripWrapper);

        BTripWrapper newTrip = getCurrentTrip();
        BGroupTripsWrapper newGroupTripsData = getGroupTrips();

        if (oldTrip == null) {
            if (newTrip != null) {
                hasChanged = true;
            }
        } else {
            if (newTrip == null) {
                hasChanged = true;
            } else {
                hasChanged = oldTrip.trip.hasChanged(newTrip.trip);
                if (!hasChanged) {
                    // The group comparison runs only when an old group was stored, so a group
                    // stored where none existed before is not counted as a change here.
                    if (oldGroupTripsData != null) {
                        hasChanged = oldGroupTripsData.hasChanged(newGroupTripsData);
                    }
                }
            }
        }

        return hasChanged;
    }

    /**
     * Takes the first trip as current, picks a next trip, computes the step count, and stores all
     * three together, then rebuilds the pick-up group; a null wrapper or empty list clears the
     * trips and the group with a count of 0.
     */
    private void setTripsImpl(BTripListWrapper tripWrapper) {

        List<OTrip> trips = tripWrapper == null ? null : tripWrapper.trips;
        
        int count = trips==null ? 0 : trips.size();
        BTripWrapper currentTrip = null;

        if (trips != null && count > 0) {
            OTrip cTrip = trips.get(0);
            currentTrip = new BTripWrapper(cTrip, tripWrapper.constants);
            if (count > 1) {
                // Next trip: first one that is neither a pick-up of the current group nor the current trip's own pick-up
                OTrip nTrip=null;
                // The loop starts at the first entry again, so the current trip itself can be
                // chosen once more when it reappears in its delivery phase. Example: [A pick-up, B
                // pick-up, A delivery], all in group g: A is skipped (both pick-up), B is skipped
                // (same group, pick-up), and A delivery becomes the next trip.
                for (OTrip trip : trips) {
                    if (!trip.uuid.equals(cTrip.uuid)) {
                        if (!TextUtils.isEmpty(trip.trip_group_uuid) && 
                                !TextUtils.isEmpty(cTrip.trip_group_uuid)) {
                            if (trip.trip_group_uuid.equals(cTrip.trip_group_uuid)) {
                                if (trip.isPickUpPhase()) {
                                    continue;
                                }
                            }
                        }
                        nTrip = trip;
                        break;
                    } else {
                        if (cTrip.isPickUpPhase() && !trip.isPickUpPhase()){
                            nTrip = trip;
                            break;
                        }
                    }
                }
                if (nTrip == null){
                    // With no eligible next trip the stored count is 1 rather than the merged
                    // count.
                    SPManager.getInstance().setTripsInfo(currentTrip, null, 1);
                }else {
                    SPManager.getInstance().setTripsInfo(currentTrip, 
                           new BTripWrapper(nTrip, tripWrapper.constants), getMergeTripCount(trips));
                }
            } else {
                // A single trip is stored with a count of 1 and no next trip.
                SPManager.getInstance().setTripsInfo(currentTrip, null, count);
            }
                        
            // The group is built only from trips sharing the first trip's group id; an empty id
            // clears the stored group.
            setGroupTrips(cTrip.trip_group_uuid, trips);
        } else {
            SPManager.getInstance().setTripsInfo(null, null, 0);
            setGroupTrips(null, null);
        }
    }

    /**
     * Applies an updated trip only when its uuid matches the stored current trip and
     * OTrip.hasChanged reports a difference; the argument must be non-null, and true is returned
     * only when something was stored.
     */
    public boolean updateCurrentTripInfo(OTrip trip) {
        boolean hasChanged = false;
        BTripWrapper currentTrip = getCurrentTrip();
        if (currentTrip != null) {
            String currentTripId = currentTrip.trip.uuid;
            String tripId = trip.uuid;
            if (currentTripId.equals(tripId)) {
                if (currentTrip.trip.hasChanged(trip)) {
                    hasChanged = true;
                    currentTrip.trip = trip;
                    SPManager.getInstance().updateTripInfo(currentTrip);
                    
                    // The group holds its own copy of the trip, so the entry with the same uuid is
                    // replaced there too and the group is saved again.
                    BGroupTripsWrapper groupWrapper = getGroupTrips();
                    if (groupWrapper != null){
                        int count = groupWrapper.trips.size();
                        for (int i = 0; i < count; i++) {
                            OTrip innerTrip = groupWrapper.trips.get(i);
                            if (innerTrip.uuid.equals(trip.uuid)){
                                groupWrapper.trips.set(i, trip);
                                break;
                            }
                        }
                        SPManager.getInstance().setGroupTripsInfo(groupWrapper);
                    }
                }
            }
        }
        return hasChanged;
    }

    public BTripWrapper getCurrentTrip() {

        return SPManager.getInstance().getCurrentTrip();
    }

    public BTripWrapper getNextTrip() {

        return SPManager.getInstance().getNextTrip();
    }

    public int getTripCount() {
        return SPManager.getInstance().getTripCount();
    }

    public void setLastCompletedTripId(String tripId) {
        SPManager.getInstance().setLastCompletedTripId(tripId);
    }

    public String getLastCompletedTripId() {
        return SPManager.getInstance().getLastCompletedTripId();
    }

    public boolean isHasNewVersion() {
        return SPManager.getInstance().isHasNewVersion();
    }

    public void setHasNewVersion(boolean hasNew) {
        SPManager.getInstance().setHasNewVersion(hasNew);
    }

    /**
     * Collects the pick-up-phase trips of the given group and merges all their packages into one
     * synthetic ORequest; a null or empty list, an empty group id, no matching trips, or no
     * packages all store a null group.
     */
    public void setGroupTrips(String groupId, List<OTrip> trips) {

        if (trips != null && !trips.isEmpty() && !TextUtils.isEmpty(groupId)) {

            BGroupTripsWrapper groupTripsData = new BGroupTripsWrapper();
            groupTripsData.group_id = groupId;

            List<OTrip> groupTrips = new ArrayList<OTrip>();
            List<OPackage> totalPackages = new ArrayList<OPackage>();
            for (OTrip trip : trips) {
                if (groupId.equals(trip.trip_group_uuid) && trip.isPickUpPhase()) {
                    groupTrips.add(trip);
                    // Each matching trip must carry a request with a non-null packages list, since
                    // addAll reads it directly.
                    totalPackages.addAll(trip.request.packages);                    
                }
            }
            
            ORequest request = new ORequest();
            request.packages = totalPackages;
            groupTripsData.trips = groupTrips;
            groupTripsData.request = request;

            if (groupTrips.isEmpty() || totalPackages.isEmpty()) {
                SPManager.getInstance().setGroupTripsInfo(null);
            } else {
                SPManager.getInstance().setGroupTripsInfo(groupTripsData);
            }
        } else {
            SPManager.getInstance().setGroupTripsInfo(null);
        }
    }

    public BGroupTripsWrapper getGroupTrips() {
        return SPManager.getInstance().getGroupTripsInfo();
    }
    
    /**
     * Counts steps, comparing each entry only with the one before it: a different trip adds a step
     * unless it is a pick-up in the same group, and the same trip repeated adds one only when it
     * moves from pick-up to delivery. Example: [A pick-up g, B pick-up g, A delivery g, B delivery
     * g] gives 1, 1, 2, 3, so 3; a null list gives 0.
     */
    public int getMergeTripCount(List<OTrip> trips) {
        int count = 0;
        if (trips != null) {
            OTrip preTrip = null;
            for (OTrip trip : trips) {
                if (preTrip == null){
                    preTrip = trip;
                    count++;
                } else {
                    if (!preTrip.uuid.equals(trip.uuid)){
                        if (!TextUtils.isEmpty(preTrip.trip_group_uuid) && !TextUtils.isEmpty(trip.trip_group_uuid)) {
                            if (preTrip.trip_group_uuid.equals(trip.trip_group_uuid)) {
                                if (!trip.isPickUpPhase()){
                                    count++;
                                }
                            } else {
                                count++;
                            }
                        } else {
                            count++;
                        }
                    } else {
                        if (preTrip.isPickUpPhase() && !trip.isPickUpPhase()){
                            count++;
                        }
                    }
                    preTrip = trip;
                }
            }
        }
        
        return count;
    }
}
