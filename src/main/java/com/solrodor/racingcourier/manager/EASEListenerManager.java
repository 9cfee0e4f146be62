package com.solrodor.racingcourier.manager;

import android.os.Bundle;

import com.solrodor.racingcourier.RootApplication;

import org.json.JSONObject;

import xcoding.commons.ui.GenericActivity;

/**
 * Passes helpdesk ticket events (TicketStatusChangedEvent, CommentCreatedEvent) on to the screens
 * as the NOTIFY_REFRESH_FEEDBACK refresh type, so the feedback list reloads. The Bundle carries
 * the event name and, when known, the ticket as JSON text.
 */
public class EASEListenerManager {

    public static final String BUNDLE_EVENT_NAME = "EASE_EVENT_NAME";
    public static final String BUNDLE_TICKET_JSON = "EASE_TICKET_JSON";

    private static EASEListenerManager mInstance = null;

    private EASEListenerManager() {
    }

    public static EASEListenerManager getInstance() {
        if (mInstance == null) {
            mInstance = new EASEListenerManager();
        }
        return mInstance;
    }

    /**
     * ticket may be null.
     */
    public void sendBroadCast(String eventName, JSONObject ticket) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_EVENT_NAME, eventName);
        bundle.putString(BUNDLE_TICKET_JSON, ticket != null ? ticket.toString() : null);
        GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_REFRESH_FEEDBACK", bundle);
    }
}
