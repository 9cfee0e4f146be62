package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The backend stand-in's side of the message broker (a local mosquitto over TLS): publishes to the
 * drivers' dispatch topics and hands the app's /status, /keepalive, /locations and /wills
 * messages to the store. Payloads both ways are bzip2-compressed UTF-8 JSON, as the app's
 * MessageManager sends and reads them.
 */
class Broker {

    interface Listener {
        void onMessage(String topic, JsonObject message);
    }

    private static final String[] TOPICS = {"/status", "/keepalive", "/locations", "/wills"};

    private final String mUri;
    private MqttClient mClient;

    Broker(String uri) {
        mUri = uri;
    }

    void connect(final Listener listener) throws Exception {
        mClient = new MqttClient(mUri, "racingcourier-backend", new MemoryPersistence());
        mClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                try {
                    mClient.subscribe(TOPICS, new int[]{2, 0, 0, 2});
                    BackendServer.log("MQTT connected to " + serverURI);
                } catch (Exception e) {
                    BackendServer.log("MQTT subscribe failed: " + e);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                BackendServer.log("MQTT connection lost: " + cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                if (message.isRetained()) {
                    // A retained will is kept by the broker past reconnects: old news, not an event.
                    return;
                }
                try {
                    BZip2CompressorInputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(message.getPayload()));
                    String text = new String(BackendServer.readAll(in), StandardCharsets.UTF_8);
                    listener.onMessage(topic, new JsonParser().parse(text).getAsJsonObject());
                } catch (Exception e) {
                    BackendServer.log("MQTT " + topic + " dropped: " + e);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        mClient.connect(options);
    }

    void publish(String topic, JsonElement json) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(buf)) {
                out.write(BackendServer.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
            }
            mClient.publish(topic, buf.toByteArray(), 2, false);
            BackendServer.log("MQTT -> " + topic + " " + json.getAsJsonObject().get("type"));
        } catch (Exception e) {
            BackendServer.log("MQTT publish to " + topic + " failed: " + e);
        }
    }
}
