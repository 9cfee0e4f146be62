/*
 * Callback contract that combines the Paho MQTT client events (message arrival, delivery, lost
 * connection, finished connect) with the outcomes of asynchronous actions (failure, publish done,
 * subscription done), so one implementer can receive both kinds.
 */
package com.solrodor.racingcourier.manager.util;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface IMessageCallback {

        void messageArrived(String topic, MqttMessage message) throws Exception;

        void deliveryComplete(IMqttDeliveryToken token);

        void connectionLost(Throwable cause);

        void connectComplete(boolean reconnect, String serverURI);

        void onFailure(IMqttToken token, Throwable cause);

        void publishComplete(IMqttToken token);

        void subscriptionComplete(IMqttToken token);
}
