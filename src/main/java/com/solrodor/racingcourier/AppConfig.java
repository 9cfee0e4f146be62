package com.solrodor.racingcourier;

import android.content.res.Resources;
import android.text.TextUtils;

import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.manager.SPManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Where the backend is. Environments 1 to 4 (stage, dev, test, release; see
 * SPManager.getServerSignAutoMatch) all use the configured server: the JVM system properties
 * racingcourier.server.host, racingcourier.server.port (HTTP) and racingcourier.mqtt.port (MQTT over
 * TLS), each defaulting to res/values/config_core.xml. Environment 5 uses the custom server saved
 * by SwitchEnvDialog.
 */
public class AppConfig {

    /**
     * The package's versionName, set by StartActivity at start. Sent with every API call.
     */
    public static String APP_VERSION = "";

    private static String getServerHost() {
        String host = System.getProperty("racingcourier.server.host");
        return TextUtils.isEmpty(host) ? getResources().getString(R.string.config_server_host) : host;
    }

    private static int getPort(String property, int defaultResId) {
        String port = System.getProperty(property);
        return TextUtils.isEmpty(port) ? getResources().getInteger(defaultResId) : Integer.parseInt(port.trim());
    }

    private static Resources getResources() {
        return RootApplication.getInstance().getResources();
    }

    public static class ServiceConfig {

        /**
         * The full URL of an API path such as "/drivers/me" on the current environment's server.
         */
        public static String getServicePath(String path) {
            return getServerBaseUrl() + path;
        }

        /**
         * Like getServicePath for a String.format pattern ("/trips/%1$s/ratings/%2$s"); each
         * argument is URL-encoded as text before it is put in.
         */
        public static String getParameterizedServicePath(String format, Object... args) {
            Object[] encoded = new Object[args.length];
            try {
                for (int i = 0; i < args.length; i++) {
                    encoded[i] = URLEncoder.encode(String.valueOf(args[i]), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return getServicePath(String.format(Locale.US, format, encoded));
        }

        /**
         * "http://host:port" of the configured server; for environment 5 the saved custom host,
         * given "http://" when it names no scheme.
         */
        private static String getServerBaseUrl() {
            if (SPManager.getInstance().getServerSignAutoMatch() == 5) {
                String host = SPManager.getInstance().getCustomServerHost();
                if (!TextUtils.isEmpty(host)) {
                    return host.contains("://") ? host : "http://" + host;
                }
            }
            return "http://" + getServerHost() + ":" + getPort("racingcourier.server.port", R.integer.config_server_port);
        }
    }

    /**
     * The MQTT broker of environments 1 to 4; MessageManager takes environment 5's from the prefs.
     */
    public static class MessageConfig {
        public static final String MESSAGE_SERVER_HOST = getServerHost();
        public static final int MESSAGE_SERVER_PORT_STAGE = getPort("racingcourier.mqtt.port", R.integer.config_mqtt_port);
        public static final int MESSAGE_SERVER_PORT_DEV = MESSAGE_SERVER_PORT_STAGE;
        public static final int MESSAGE_SERVER_PORT_TEST = MESSAGE_SERVER_PORT_STAGE;
        public static final int MESSAGE_SERVER_PORT_RELEASE = MESSAGE_SERVER_PORT_STAGE;

        /**
         * The signed-in driver's own topic, "/drivers/{driver uuid}", on which the server sends
         * trip dispatches and trip changes ("/drivers/" when no driver is stored).
         */
        public static String getTopicSubscribeTripDispatch() {
            ODriver driver = SPManager.getInstance().getDriverObject();
            return "/drivers/" + (driver != null && driver.uuid != null ? driver.uuid : "");
        }
    }

    /**
     * The heat-map grid asked of the server: hexagon radius and the extent around the courier,
     * both in metres.
     */
    public static class MapNaviConfig {
        public static final int HEAT_AREA_HEXAGON_RADIUS = 100;
        public static final int HEAT_AREA_RANGE = 2000;
    }
}
