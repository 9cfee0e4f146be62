/*
 * Notification message with a type, creation time, uuid, checksum and weight, plus a nested
 * content block of display strings. The content block holds picture, title, description, body,
 * action, action text and header.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.Date;

public class ONotificationMessage implements Serializable {
    private static final long serialVersionUID = 5582342431653567196L;
    public String type;
    public Date created_at;
    public String uuid;
    public String checksum;
    /**
     * Kept as a String here, not a number.
     */
    public String weight;
    public ONoficationMessageContent content;

    public static class ONoficationMessageContent implements Serializable {
        /**
         * Public, unlike the other serialVersionUID fields shown; its value still fixes the
         * serialized form of the content class.
         */
        public static final long serialVersionUID = 4770425724558260188L;

        public String picture;
        public String title;
        public String description;
        public String body;
        public String action;
        public String action_text;
        public String header;
    }
}
