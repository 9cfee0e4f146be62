package com.webank.normal.net;

/**
 * Where the SDKs' servers are reached. The address is a setting: the JVM system properties
 * racingcourier.server.host and racingcourier.server.port, the same the app's AppConfig reads.
 */
public class ServerSetting {

    /**
     * Base URL ending in "/", e.g. "http://localhost:8080/". SDK paths are relative to it.
     */
    public static String baseUrl() {
        return "http://" + System.getProperty("racingcourier.server.host", "localhost") + ":"
                + System.getProperty("racingcourier.server.port", "8080") + "/";
    }
}
