/*
 * Turns driver actions into server requests through NetManager and opens the order dispatch
 * screen. Trip, trip-group and driver status changes are forwarded with the event source set to
 * DRIVER, and the server's reply goes to the caller's listener. A map image for a coordinate is
 * fetched as a Bitmap, which showOrderDispatch can pass on, substituting a bundled default image
 * when none is given, alongside the trips wrapper to OrderDispatchFragment.
 */
package com.solrodor.racingcourier.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.fragment.OrderDispatchFragment;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.ODriverEvent;
import com.solrodor.racingcourier.json.OEvent;
import com.solrodor.racingcourier.json.ORating;
import com.solrodor.racingcourier.json.OTripEvent;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.json.wrapper.BRatingWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.manager.util.RequestAction;
import com.solrodor.racingcourier.utility.Utilities;

import java.util.HashMap;

import xcoding.commons.util.LogManager;

public class TripManager {

    public static final Class<TripManager> LOG_TAG = TripManager.class;

    private static TripManager mInstance = null;

    /**
     * Creates the single instance on the first call.
     */
    public static TripManager getInstance() {
        if (mInstance == null) {
            mInstance = new TripManager();
        }
        return mInstance;
    }

    /**
     * Builds a map image URL from the coordinate through NaviManager and sends a GET image
     * request; latitude and longitude must be non-null, since doubleValue is called on them.
     */
    public void loadMapScreenshot(Context context, String tag, OCoordinate coordinate,
            NetManager.OnNetCallback<Bitmap> listener) {

        String url = NaviManager.getLocationImageUrl(coordinate.latitude.doubleValue(),
                coordinate.longitude.doubleValue());

        RequestAction action = new RequestAction(tag, url, RequestAction.RequestMethodType.GET);
        NetManager.getInstance().makeImageRequest(context, action, listener);
    }

    public void showOrderDispatch(Context context, BDispatchTripsWrapper tripsWrapper, Bitmap mapImage) {

        LogManager.logW(LOG_TAG, "---------showOrderDispatch, trip wrapper is null: " + (tripsWrapper == null)
                + "    trip is null: "
                + (tripsWrapper == null ? "true" : (tripsWrapper.trips == null || tripsWrapper.trips.isEmpty())));

        // A missing screenshot is replaced by the bundled default map drawable, so an image is
        // always stored before the fragment starts.
        if (mapImage == null) {
            mapImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_default);
        }
        // The bitmap goes through Utilities.storeImageForIntent instead of the Bundle, which
        // carries only the serializable trips wrapper.
        Utilities.storeImageForIntent(context, mapImage);
        Bundle data = new Bundle();
        data.putSerializable("PARAMS_KEY_TRIPS_WRAPPER", tripsWrapper);
        Utilities.startFragment(context, OrderDispatchFragment.class, data);
    }
    
    /**
     * Starts the same fragment with the same key but stores no image.
     */
    public void showOrderDispatch(Context context, BDispatchTripsWrapper tripsWrapper) {

        LogManager.logW(LOG_TAG, "---------showOrderDispatch, trip wrapper is null: " + (tripsWrapper == null)
                + "    trip is null: "
                + (tripsWrapper == null ? "true" : (tripsWrapper.trips == null || tripsWrapper.trips.isEmpty())));

        Bundle data = new Bundle();
        data.putSerializable("PARAMS_KEY_TRIPS_WRAPPER", tripsWrapper);
        Utilities.startFragment(context, OrderDispatchFragment.class, data);
    }

    public void changeTripStatus(Context context, String tag, String tripId, OCoordinate coordinate,
            OTripEvent.TripEventType eventType, HashMap<String, Object> contentExt,
            NetManager.OnNetCallback<BTripListWrapper> listener) {

        // Both trip status calls tag the event with the DRIVER source; the group variant sends a
        // group id in place of a trip id.
        NetManager.getInstance().makeTripStatusChangedRequest(context, tag, tripId, coordinate, eventType,
                OEvent.SourceType.DRIVER, contentExt, listener);
    }

    public void changeTripGroupStatus(Context context, String tag, String groupId, OCoordinate coordinate,
            OTripEvent.TripEventType eventType, HashMap<String, Object> contentExt,
            NetManager.OnNetCallback<BTripListWrapper> listener) {

        NetManager.getInstance().makeTripGroupStatusChangedRequest(context, tag, groupId, coordinate, eventType,
                OEvent.SourceType.DRIVER, contentExt, listener);
    }

    public void changeDriverStatus(Context context, String tag, ODriverEvent.DriverEventType eventType,
            ODriverEvent.DriverFromType fromType, OCoordinate coordinate,
            NetManager.OnNetCallback<BDriverWrapper> listener) {

        // A null event type sends nothing, and the listener is never called.
        if (eventType != null) {
            NetManager.getInstance().makeDriverStatusChangeRequest(context, tag, eventType, fromType, coordinate,
                    listener);
        }

    }

    public void makeTripRating(Context context, String tripId, String userId, float score,
            NetManager.OnNetCallback<BTripListWrapper> listener) {

        // Invalid input returns silently without calling the listener: an empty user id, or a
        // score outside 0 to 5 inclusive, so 5.0 is sent but 5.5 is not.
        if (TextUtils.isEmpty(userId) || score < 0.0F || score > 5.0F){
            return;
        }

        // The trip id fills %1$s and the DRIVER rating source fills %2$s in the service path.
        String url = AppConfig.ServiceConfig.getParameterizedServicePath(
                "/trips/%1$s/ratings/%2$s", tripId,
                ORating.RatingSource.DRIVER);
        RequestAction action = new RequestAction(null, url, RequestAction.RequestMethodType.PUT);

        ORating rating = new ORating(userId, score, null);
        BRatingWrapper ratingData = new BRatingWrapper(rating);

        // The rating is sent as a JSON body in a PUT, and the reply is parsed as a
        // BTripListWrapper for the listener.
        NetManager.getInstance().makeGsonObjectRequest(context, action, JsonManager.createJsonString(ratingData), null,
                null, listener, BTripListWrapper.class);
    }

}
