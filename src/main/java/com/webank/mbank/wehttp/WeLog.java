package com.webank.mbank.wehttp;

/**
 * Request logging of WeHttp: the level says how much is written, the logger where it goes.
 */
public class WeLog {

    public enum Level {
        /** Nothing. */
        NONE,
        /** Method, URL and answer status. */
        BASIC,
        /** BASIC plus the JSON sent and the text answered. */
        BODY
    }

    public interface Logger {
        void log(String message);
    }
}
