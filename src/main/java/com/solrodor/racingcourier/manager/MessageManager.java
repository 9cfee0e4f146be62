/*
 * Keeps one MQTT connection per app process on the Paho Android client and passes its events to
 * the registered IMessageCallback listeners. init must run first: it picks the host and port from
 * the stored server choice and clears the destroyed flag. connect then creates the client, sets
 * its event callback and connects with options read from SPManager, retrying every ten seconds
 * after a failed attempt. Subscribed topics are kept in a list so they can be sent again after a
 * connect, outgoing payloads are BZip2-compressed, and incoming ones are decompressed before
 * listeners see them. destroy unsubscribes, disconnects and marks the shared static state as
 * destroyed.
 */
package com.solrodor.racingcourier.manager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.ODriverWill;
import com.solrodor.racingcourier.json.OToken;
import com.solrodor.racingcourier.json.wrapper.MCourierStatusWrapper;
import com.solrodor.racingcourier.json.wrapper.MHeartbeatWrapper;
import com.solrodor.racingcourier.manager.util.IMessageCallback;
import com.solrodor.racingcourier.utility.BZip2Utils;
import com.solrodor.racingcourier.utility.SSLSocketFactoryWrapper;
import com.tencent.bugly.crashreport.CrashReport;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import xcoding.commons.util.LogManager;
import xcoding.commons.util.ObjectProvider;

public class MessageManager {

    /**
     * Used as the log tag, and its name is passed as the request tag for the user info refresh.
     */
    public static final Class<MessageManager> LOG_TAG = MessageManager.class;

    /**
     * Created lazily by getInstance and cleared by destroy, so the next getInstance call after
     * destroy builds a fresh manager.
     */
    private static MessageManager mInstance = null;

    /**
     * Delay in milliseconds (10 × 1000 = 10 000) before retrying after a failed connect attempt.
     */
    private static final int RECONNECT_TIME_INTERVAL = 10 * 1000;

    /**
     * Created once by connect and reused by later connect calls; only destroy sets it back to
     * null.
     */
    private MqttAndroidClient mClient = null;

    /**
     * Listeners told of connection, message, delivery, subscription and publish events; destroy
     * empties it.
     */
    private List<IMessageCallback> mCallbacks = null;

    private Context mContext = null;

    private String mClientId = null;

    /**
     * Charset used to encode the will payload.
     */
    private static final String TRANSPORT_CHARSET = "UTF-8";

    /**
     * Static, so it outlives the instance: after destroy, a new instance from getInstance stays
     * inert (connect, subscribe and publish do nothing) until init sets it back to false.
     */
    private static boolean mDestroyed = false;

    private String mServerAddr = null;

    /**
     * Stays -1 when the stored server choice is none of 1 to 5.
     */
    private int mMqttPort;

    private boolean mSecureConnection = false;

    /**
     * Every topic ever passed to subscribeTopics, in order and with duplicates; nothing clears it,
     * so a repeated topic is subscribed again on each resubscribe.
     */
    private List<String> mSubscribedTopics = null;

    /**
     * Holds the time of the first loss or failure, and later failures do not overwrite it until a
     * connect succeeds.
     */
    private Long mConnectionLostTimeMillis = null;

    /**
     * Created without a Looper argument, so it posts retries to the looper of the thread that
     * first calls getInstance; that thread must have one.
     */
    private Handler mHandler;

    /**
     * One instance is reused for every scheduled retry, so destroy can remove it from the handler.
     */
    private RetryConnectRunnable mRetryConnectRunnable;

    private String mMqttHost;

    private MessageManager() {
        mSubscribedTopics = new ArrayList<String>();
        mCallbacks = new ArrayList<IMessageCallback>();
        mHandler = new Handler();
    }

    public static MessageManager getInstance() {
        if (mInstance == null) {
            mInstance = new MessageManager();
        }
        return mInstance;
    }

    /**
     * Must be called before connect, because it fills in the client id, server address and flags
     * that connect and buildConnectionOptions read. Calling it again after destroy makes the
     * manager usable again.
     */
    public void init(String clientId) {
        mClientId = clientId;
        // An empty or null id aborts with a RuntimeException, but mClientId has already been
        // assigned by then.
        if (TextUtils.isEmpty(clientId)) {
            throw new RuntimeException("The clientId could not be null");
        }
        mSecureConnection = true;
        mContext = RootApplication.getInstance();
        mMqttHost = AppConfig.MessageConfig.MESSAGE_SERVER_HOST;
        mMqttPort = -1;

        // Choices 1 to 4 keep the configured host and only change the port; choice 5 replaces both
        // host and port with the custom server's. Any other value leaves the port at -1.
        switch (SPManager.getInstance().getServerSignAutoMatch()) {
            case 1:
                mMqttPort = AppConfig.MessageConfig.MESSAGE_SERVER_PORT_STAGE;
                break;
            case 2:
                mMqttPort = AppConfig.MessageConfig.MESSAGE_SERVER_PORT_DEV;
                break;
            case 3:
                mMqttPort = AppConfig.MessageConfig.MESSAGE_SERVER_PORT_TEST;
                break;
            case 4:
                mMqttPort = AppConfig.MessageConfig.MESSAGE_SERVER_PORT_RELEASE;
                break;
            case 5:
                mMqttPort = SPManager.getInstance().getCustomServerMqttPort();
                mMqttHost = SPManager.getInstance().getCustomServerMqtt();
                break;
            default:
                break;
        }
        if (mSecureConnection) {
            mServerAddr = "ssl://" + mMqttHost + ":";
        } else {
            mServerAddr = "tcp://" + mMqttHost + ":";
        }
        mServerAddr += mMqttPort;
        // Clearing the static flag here is what lets a manager created after destroy connect
        // again.
        mDestroyed = false;
        mConnectionLostTimeMillis = null;
    }

    /**
     * 返回连接断开的时间，连接正常时为 null
     */
    public Long getConnectionLostTimeMillis() {
        return mConnectionLostTimeMillis;
    }

    public void addMessageCallback(IMessageCallback callback) {
        mCallbacks.add(callback);
    }

    public void removeMessageCallback(IMessageCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Does nothing once destroyed. A repeat call reuses the existing client and its callback but
     * builds fresh options, so changed SPManager settings, driver or token take effect on that
     * attempt.
     */
    public void connect() {
        if (!mDestroyed) {
            if (mClient == null) {
                mClient = new MqttAndroidClient(mContext, mServerAddr, mClientId);

                // The callback is set only when the client is created; listeners added later still
                // get events because it reads mCallbacks each time.
                mClient.setCallback(new MqttCallbackExtended() {
                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        LogManager.logI(LOG_TAG, "connectComplete, reconnect=" + reconnect);
                        mConnectionLostTimeMillis = null;

                        // On the first connect, the connect listener's onSuccess below does the
                        // resubscribing; when reconnect is true the recorded topics are sent again
                        // here.
                        if (reconnect) {
                            resubscribeTopics();
                        }

                        for (IMessageCallback callback : mCallbacks) {
                            callback.connectComplete(reconnect, serverURI);
                        }

                        // 发布上线通知
                        publishOnlineStatusMessage();
                    }

                    @Override
                    public void connectionLost(Throwable cause) {
                        LogManager.logI(LOG_TAG, "connectionLost");
                        // Only the first loss is recorded, so the timestamp shows how long the
                        // connection has been down across repeated losses.
                        if (mConnectionLostTimeMillis == null) {
                            mConnectionLostTimeMillis = System.currentTimeMillis();
                        }

                        for (IMessageCallback callback : mCallbacks) {
                            callback.connectionLost(cause);
                        }

                        // 因 EOFException 断开时重新获取用户信息
                        if (null != cause && cause.getCause() != null
                                && cause.getCause().toString().equals("java.io.EOFException")) {
                            // The check compares the cause's toString, which equals the bare class
                            // name only for an EOFException without a detail message, because
                            // Throwable.toString appends ": " and the message when one is set.
                            NetManager.getInstance().makeGetUserInfoRequest(mContext,
                                    LOG_TAG.getName(), null);
                        }
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {

                        // The payload is replaced in place with the decompressed bytes, so
                        // listeners get plain content. If decompression fails, the error goes to
                        // CrashReport and no listener sees the message. A null message is still
                        // passed to listeners.
                        if (message != null) {
                            byte[] content = message.getPayload();
                            if (content != null) {
                                try {
                                    message.setPayload(BZip2Utils.decompress(content));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    CrashReport.postCatchedException(e);
                                    return;
                                }
                            }
                        }
                        for (IMessageCallback callback : mCallbacks) {
                            callback.messageArrived(topic, message);
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                        for (IMessageCallback callback : mCallbacks) {
                            callback.deliveryComplete(token);
                        }
                    }
                });
            }

            MqttConnectOptions options = buildConnectionOptions(mSecureConnection);

            try {
                // The listener reports only on this connect call; later losses arrive through the
                // callback set above.
                mClient.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        // The lost time is cleared before buffering and resubscribing, so an
                        // exception in those steps still leaves the connection reported as up.
                        mConnectionLostTimeMillis = null;
                        try {
                            // 连接成功后重新进行一次订阅
                            mClient.setBufferOpts(buildDisconnectedOptions());
                            resubscribeTopics();

                            LogManager.logI(LOG_TAG, "connectOnSuccess");
                        } catch (Exception ex) {
                            LogManager.logE(LOG_TAG, "mClient connect onSuccess error", ex);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        LogManager.logW(LOG_TAG, "-------connectOnFailure");
                        if (mConnectionLostTimeMillis == null) {
                            mConnectionLostTimeMillis = System.currentTimeMillis();
                        }

                        CrashReport.postCatchedException(exception);
                        if (exception != null) {
                            exception.printStackTrace();
                        }

                        for (IMessageCallback callback : mCallbacks) {
                            callback.onFailure(asyncActionToken, exception);
                        }

                        // The same runnable is posted each time. It calls connect, which posts it
                        // again on another failure, so a retry runs every 10 000 ms until a
                        // connect succeeds or destroy removes it.
                        if (mRetryConnectRunnable == null) {
                            mRetryConnectRunnable = new RetryConnectRunnable();
                        }
                        mHandler.postDelayed(mRetryConnectRunnable, RECONNECT_TIME_INTERVAL);
                    }
                });
            } catch (MqttException ex) {
                // An exception thrown by the call itself is passed to listeners with a null token,
                // and no retry is scheduled on this path.
                LogManager.logE(LOG_TAG, "connect message error", ex);
                for (IMessageCallback callback : mCallbacks) {
                    callback.onFailure(null, ex);
                }
            }
        }
    }

    /**
     * Reads every connection setting from SPManager on each call. The username and will are set
     * only when the stored driver has both uuid and mobile, and the password only when a non-empty
     * access token is stored.
     */
    private MqttConnectOptions buildConnectionOptions(boolean secureConnection) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(SPManager.getInstance().getMqttAutomaticReconnect());
        options.setCleanSession(SPManager.getInstance().getMqttCleanSession());
        options.setConnectionTimeout(SPManager.getInstance().getMqttConnectTimeout());
        options.setKeepAliveInterval(SPManager.getInstance().getMqttKeepAliveInterval());
        ODriver driver = getCurrentDriver();
        if (null != driver) {
            if (!TextUtils.isEmpty(driver.uuid) && !TextUtils.isEmpty(driver.mobile)) {
                options.setUserName(driver.mobile);
                // The will carries a copy holding just uuid and mobile rather than the whole
                // driver record.
                ODriver tempDriver = new ODriver();
                tempDriver.uuid = driver.uuid;
                tempDriver.mobile = driver.mobile;
                ODriverWill will = new ODriverWill();
                will.type = "DRIVER_WILL";
                will.driver = tempDriver;
                try {
                    // QoS 2 and retained, so the broker keeps the compressed will on "/wills" and
                    // publishes it if this client drops without a clean disconnect. If encoding or
                    // compression throws, the options are returned with no will.
                    options.setWill("/wills",
                            BZip2Utils.compress(JsonManager.createJsonString(will)
                                    .getBytes(TRANSPORT_CHARSET)),
                            2, true);
                } catch (Exception ex) {
                    LogManager.logE(LOG_TAG, "convert will data failed.", ex);
                    CrashReport.postCatchedException(ex);
                }
            }
        }
        OToken token = SPManager.getInstance().getAccessToken();
        if (null != token && !TextUtils.isEmpty(token.access_token)) {
            options.setPassword(token.access_token.toCharArray());
        }
        // Only the custom server (choice 5) gets its own socket factory, which uses the default
        // key and trust managers (the null arguments) wrapped together with the host and port. If
        // SSL setup throws, the options are returned without a socket factory.
        if (secureConnection && SPManager.getInstance().getServerSignAutoMatch() == 5) {
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, null);
                SSLSocketFactory factory =
                        new SSLSocketFactoryWrapper(sslContext.getSocketFactory(), mMqttHost,
                                mMqttPort);
                options.setSocketFactory(factory);
            } catch (NoSuchAlgorithmException ex) {
                LogManager.logE(LOG_TAG, "SSLSocket failed.", ex);
                CrashReport.postCatchedException(ex);
            } catch (KeyManagementException ex) {
                LogManager.logE(LOG_TAG, "SSLSocket failed.", ex);
                CrashReport.postCatchedException(ex);
            }

        }
        return options;
    }

    /**
     * Buffers up to 1000 outgoing messages while disconnected, in memory only; when the buffer is
     * full the oldest is dropped to make room.
     */
    private DisconnectedBufferOptions buildDisconnectedOptions() {
        DisconnectedBufferOptions options = new DisconnectedBufferOptions();
        options.setBufferEnabled(true);
        options.setBufferSize(1000);
        options.setPersistBuffer(false);
        options.setDeleteOldestMessages(true);
        return options;
    }

    /**
     * Topics are recorded even when offline and are subscribed at once only if the client is
     * connected; otherwise resubscribeTopics sends them after the next connect.
     */
    public void subscribeTopics(String... topics) {
        if (!mDestroyed) {
            for (String topic : topics) {
                mSubscribedTopics.add(topic);

                if (mClient != null && mClient.isConnected()) {
                    subscribeTopic(topic);
                }
            }
        }
    }

    /**
     * Every subscription uses QoS 2. Success and failure reach all listeners asynchronously, and
     * an exception thrown by the call itself is reported with a null token.
     */
    private void subscribeTopic(final String topic) {
        if (!mDestroyed) {
            try {
                mClient.subscribe(topic, 2, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        LogManager.logW(LOG_TAG, "------subscribeTopicOnSuccess: " + topic);
                        for (IMessageCallback callback : mCallbacks) {
                            callback.subscriptionComplete(asyncActionToken);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        LogManager.logW(LOG_TAG, "--------subscribeTopicOnFailure: " + topic,
                                exception);
                        CrashReport.postCatchedException(exception);
                        if (exception != null) {
                            exception.printStackTrace();
                        }
                        for (IMessageCallback callback : mCallbacks) {
                            callback.onFailure(asyncActionToken, exception);
                        }
                    }
                });
            } catch (MqttException ex) {
                LogManager.logE(LOG_TAG, "subscribe topics error", ex);
                for (IMessageCallback callback : mCallbacks) {
                    callback.onFailure(null, ex);
                }
            }
        }
    }

    /**
     * Sends the whole recorded list again. With no client or no connection it sends nothing and
     * keeps the list for later.
     */
    public void resubscribeTopics() {
        if (!mDestroyed) {

            for (String topic : mSubscribedTopics) {

                if (mClient != null && mClient.isConnected()) {
                    subscribeTopic(topic);
                }
            }
        }
    }

    /**
     * Sends an unsubscribe for each recorded topic without waiting for the result; errors are only
     * printed and the list stays as it is. destroy calls it before setting the flag, because it
     * does nothing once destroyed.
     */
    public void unsubscribeTopics() {
        if (!mDestroyed) {
            for (String topic : mSubscribedTopics) {
                if (mClient != null) {
                    try {
                        mClient.unsubscribe(topic);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Uses QoS 0.
     */
    public void publishMessage(String topic, String content) {
        publishMessage(topic, content, 0);
    }

    /**
     * Encodes the content with String.getBytes and compresses it with BZip2. Only an MqttException
     * reaches the listeners; any other exception, such as one from compression, goes to the log
     * and CrashReport only.
     */
    public void publishMessage(String topic, String content, int qos) {
        if (!mDestroyed) {
            if (mClient != null) {
                try {
                    MqttMessage message = new MqttMessage();
                    message.setQos(qos);
                    message.setPayload(BZip2Utils.compress(content.getBytes()));
                    mClient.publish(topic, message, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            for (IMessageCallback callback : mCallbacks) {
                                callback.publishComplete(asyncActionToken);
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            for (IMessageCallback callback : mCallbacks) {
                                callback.onFailure(asyncActionToken, exception);
                            }
                        }
                    });
                } catch (MqttException ex) {
                    LogManager.logE(MessageManager.class, "Publish message error", ex);
                    for (IMessageCallback callback : mCallbacks) {
                        callback.onFailure(null, ex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogManager.logE(MessageManager.class, "Publish message error", e);
                    CrashReport.postCatchedException(e);
                }
            }
        }
    }

    /**
     * Publishes a non-retained message and reports only to the given listener, never to
     * mCallbacks; the listener may be null. Exceptions other than MqttException are logged and
     * reported but never reach the listener.
     */
    public void publishWithoutBufferMessage(String topic, String content, int qos,
                                            IMqttActionListener actionCallback) {
        if (!mDestroyed) {
            if (mClient != null) {
                try {
                    mClient.publish(topic, BZip2Utils.compress(content.getBytes()), qos,
                            false, null, actionCallback);
                } catch (MqttException ex) {
                    LogManager.logE(MessageManager.class, "Publish message error", ex);
                    if (actionCallback != null) {
                        actionCallback.onFailure(null, ex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogManager.logE(MessageManager.class, "Publish message error", e);
                    CrashReport.postCatchedException(e);
                }
            }
        }
    }

    /**
     * The order matters. Topics are unsubscribed while the client and flag still allow it, and
     * listeners are cleared so none get anything further. unregisterResources runs in finally, so
     * the client is released even if disconnect throws.
     */
    public void destroy() {
        if (!mDestroyed) {
            LogManager.logI(LOG_TAG, "MessageManager destroyed");
            // 取消订阅
            unsubscribeTopics();

            // 解绑所有的回调
            mCallbacks.clear();

            if (mClient != null) {
                try {
                    mClient.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    mClient.unregisterResources();
                    mClient = null;
                }
            }

            // Clearing the singleton and setting the static flag makes getInstance return a new,
            // inert manager until init is called.
            mInstance = null;
            mDestroyed = true;
            mConnectionLostTimeMillis = null;

            // Cancels any pending retry so it cannot call connect after destroy.
            if (mRetryConnectRunnable != null) {
                mHandler.removeCallbacks(mRetryConnectRunnable);
                mRetryConnectRunnable = null;
            }
        }
    }

    /**
     * 告知服务端当前已经上线
     */
    private void publishOnlineStatusMessage() {
        // Runs after each completed connect, reconnects included. It publishes the driver uuid on
        // "/status" at QoS 2 through the path that notifies listeners, and sends nothing when
        // there is no driver.
        ODriver driver = getCurrentDriver();
        if (null != driver) {
            MCourierStatusWrapper wrapper =
                    new MCourierStatusWrapper(driver.uuid);
            publishMessage("/status",
                    JsonManager.createJsonString(wrapper), 2);
        }
    }

    /**
     * 发送心跳包
     */
    public void publishHeartbeat() {
        // 获取当前司机信息
        ODriver driver = getCurrentDriver();
        // Sent at QoS 0 on "/keepalive", with results only logged; without a stored driver no
        // heartbeat is sent.
        if (null != driver) {
            MHeartbeatWrapper wrapper = new MHeartbeatWrapper(
                    "DRIVER_KEEPALIVE", driver.uuid);
            publishWithoutBufferMessage("/keepalive",
                    JsonManager.createJsonString(wrapper), 0,
                    new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            LogManager.logW(LOG_TAG, "----------hearbeat publishComplete");
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken,
                                              Throwable exception) {
                            LogManager.logE(LOG_TAG, "----------hearbeat publishFailure",
                                    exception);
                        }
                    });
        }

    }

    /**
     * Returns null when no driver is stored or the lookup throws; each caller skips its work on
     * null.
     */
    private ODriver getCurrentDriver() {
        ODriver driver = null;
        try {
            driver = StoreDataManager.getInstance().getCurrentDriver();
        } catch (ObjectProvider.RemoteTooLargeOrConfigException e) {
            LogManager.logE(LOG_TAG, "-----get current driver error: " + e.getMessage());
            CrashReport.postCatchedException(e);
        }
        return driver;
    }

    /**
     * Connects only when there is no client or it is not connected, so a retry that fires after a
     * successful connect does nothing.
     */
    private class RetryConnectRunnable implements Runnable {

        @Override
        public void run() {
            if (mClient == null || !mClient.isConnected()) {
                LogManager.logW(LOG_TAG, "--------mqtt reconnect");
                connect();
            }
        }
    }
}
