/*
 * Request event with a time, RequestEventType, SourceType and string-keyed detail map, the same
 * shape as OEvent. Each enum returns its constant name from toString. RequestEventType lists
 * lifecycle steps from CREATE through SIGN, plus UNKNOWN. The constructor keeps the given
 * references without copying, so later changes the caller makes to the detail map show through.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class ORequestEvent implements Serializable {
    private static final long serialVersionUID = 7057828607513651170L;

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

    public enum RequestEventType {
        CREATE("CREATE"),
        MATCH("MATCH"),
        HAND_OVER("HAND_OVER"),
        CANCEL("CANCEL"),
        /**
         * The spelling IGNOR is the exact text toString returns, so any code comparing this text
         * must use it as written.
         */
        IGNOR("IGNOR"),
        SIGN("SIGN"),
        UNKNOWN("UNKNOWN");

        private String text;

        RequestEventType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public Date createdAt;
    public RequestEventType type;
    public SourceType source;
    public HashMap<String, Object> detail;

    public ORequestEvent(Date createdAt, RequestEventType type, SourceType source, HashMap<String, Object> detail) {
        this.createdAt = createdAt;
        this.type = type;
        this.source = source;
        this.detail = detail;
    }
}
