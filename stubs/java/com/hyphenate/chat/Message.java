/*
 * Stand-in for the Hyphenate customer-service SDK's Message (com.hyphenate.chat): one chat message,
 * with its sender, direction, text and JSON attributes (an agent's "weichat" block). No chat server
 * is reached here, so the stand-in never builds one.
 */
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private final String from;
    private final Direct direct;
    private final Type type;
    private final String text;
    private final JSONObject attributes;

    Message(String from, Direct direct, Type type, String text, JSONObject attributes) {
        this.from = from;
        this.direct = direct;
        this.type = type;
        this.text = text;
        this.attributes = attributes;
    }

    public String getFrom() {
        return from;
    }

    public Direct direct() {
        return direct;
    }

    public Type getType() {
        return type;
    }

    /** The text of a TXT message (what the SDK's utilities show of it). */
    public String getText() {
        return text;
    }

    public JSONObject getJSONObjectAttribute(String name) throws JSONException {
        return attributes.getJSONObject(name);
    }

    /** A notification is a message whose "weichat" attribute carries an event. */
    public boolean isNotificationMessage() {
        JSONObject weichat = attributes.optJSONObject("weichat");
        return weichat != null && weichat.has("event");
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Type {
        TXT
    }
}
