/*
 * Rating given by a user: a star value, a comment and a timestamp, along with a RatingSource enum.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.Date;

public class ORating implements Serializable {
    private static final long serialVersionUID = 7169715627595617834L;
    /**
     * toString returns the lower-case texts from_driver and from_merchant, not the constant names.
     */
    public enum RatingSource {
        DRIVER("from_driver"),
        MERCHANT("from_merchant");

        private String text;

        private RatingSource(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public String user;
    public Float star;
    public String comment;
    public Date timestamp;

    /**
     * Boxes the primitive float into the Float field, so star is never null after this
     * constructor. The timestamp is not set and stays null.
     */
    public ORating(String userId, float star, String comment) {
        user = userId;
        this.star = star;
        this.comment = comment;
    }
}
