/*
 * Generic event record with the same shape as ODriverEvent: a time, a type, a source and a
 * string-keyed detail map. Each enum returns its constructor text from toString, and that text
 * equals the constant name. EventType has only UNKNOWN and SourceType has only DRIVER.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class OEvent implements Serializable {
    private static final long serialVersionUID = 6636256140065178380L;

    public enum SourceType {
        DRIVER("DRIVER");

        private String text;

        private SourceType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum EventType {
        UNKNOWN("UNKNOWN");

        private String text;

        private EventType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public Date createdAt;
    public EventType type;
    public SourceType source;
    /**
     * Declared as HashMap rather than Map. Java serialization of an OEvent works only if every
     * value put into this map is Serializable as well.
     */
    public HashMap<String, Object> detail;

    /**
     * Keeps the given references without copying them.
     */
    public OEvent(Date createdAt, EventType type, SourceType source, HashMap<String, Object> detail) {
        this.createdAt = createdAt;
        this.type = type;
        this.source = source;
        this.detail = detail;
    }
}
