/*
 * Runs as an IPC server service that keeps an MQTT connection open through MessageManager, acts on
 * trip-dispatch messages, and publishes the courier's location. onCreate binds to LocationService
 * as an IPC client whose fixes are throttled and published to "/locations", and starts a looping
 * audio player. onStartCommand starts the MQTT manager, a 5-second health-check timer and a
 * heartbeat timer once an intent carries a client id. Messages on the dispatch topic are routed by
 * their type to OrderDispatchService, stored trips, UI refresh broadcasts, connected IPC clients
 * or JPush tag updates. The check timer compares the MQTT connection-lost time and the last
 * location time against a 20-second threshold and tells connected IPC clients when either state
 * changes; clients can also ask for the current state through onReceiveMessage.
 */
package com.solrodor.racingcourier.service;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.NotifyTripActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.json.wrapper.MCourierGpsLocationWrapper;
import com.solrodor.racingcourier.json.wrapper.MDispatchConfigWrapper;
import com.solrodor.racingcourier.json.wrapper.MPayResultWrapper;
import com.solrodor.racingcourier.json.wrapper.MTripWrapper;
import com.solrodor.racingcourier.json.wrapper.MUpdatePushTagsWrapper;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.MessageManager;
import com.solrodor.racingcourier.manager.NotificationHelper;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.manager.util.IMessageCallback;
import com.solrodor.racingcourier.utility.GpsBean;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import xcoding.commons.ipc.Client;
import xcoding.commons.ipc.ClientInfo;
import xcoding.commons.ipc.ServerService;
import xcoding.commons.ui.GenericActivity;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.ObjectProvider;

public class MessageService extends ServerService {

	/**
	 * The class object itself serves as the tag passed to every LogManager call here.
	 */
	public static final Class<MessageService> LOG_TAG = MessageService.class;
	
	/**
	 * Bundle keys and values shared with IPC clients: "type" names the kind of status (mqtt, gps
	 * or notification message) and "result" carries true when that channel is healthy.
	 */
	public static final String IPC_MSG_EXCEPTION_TYPE_KEY = "type";
	public static final String IPC_MSG_EXCEPTION_TYPE_VALUE_MQTT = "mqtt";
	public static final String IPC_MSG_EXCEPTION_TYPE_VALUE_GPS = "gps";
	public static final String IPC_MSG_EXCEPTION_RESULT_KEY = "result";
	public static final String IPC_MSG_NOTIFY_NOTIFICATION_MSG = "notify_notification_msg";
	
	private MessageManager mMessageManager = null;
	private Timer mTimerCheckOptions = null;
	private Timer mTimerMqttHeartbeat = null;
	private String mCurrentVehicleId = null;
	private String mMessageClientId = null;
	private boolean mIsStarted = false;

	/**
	 * Holds the connection-lost timestamp already reported to clients as a failure; null means no
	 * failure is currently reported, which is also what query replies treat as connected.
	 */
	private Long mSentConnectionLostTimeMillis = null;
	private Object mSendLostTimeLocker = new Object();
	
	/**
	 * Set when location is bound and on every successful fix; null after uninitializeLocation,
	 * which stops the check task from ever reporting a location timeout.
	 */
	private Long mLastLocationTime = null;
	/**
	 * True only while clients have been told that location is stale, so each transition is
	 * reported once.
	 */
	private boolean mIsLocationTimeout = false;
	private Object mSendLocationLocker = new Object();

	@Override
	public void onCreate() {
		super.onCreate();
		LogManager.logI(LOG_TAG, "Message service created");

		// Location is bound before any client id is known; fixes that arrive before the MQTT
		// manager exists still refresh mLastLocationTime but are not published.
		initializeLocation();
		// Resets this stored flag to false each time the service process creates the service.
		SPManager.getInstance().setIsProcessingDirtectOrder(false);
		startPlayMp3();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// mIsStarted makes starting idempotent: later start commands are ignored once startup
		// succeeded, and a null intent does nothing. When the client id is empty mIsStarted stays
		// false, so a later intent with an id can still start everything.
		if (!mIsStarted && intent != null) {
			setCurrentVehicleId(intent);
			setMessageClientId(intent);
			
			if (TextUtils.isEmpty(mMessageClientId)) {
				LogManager.logI(LOG_TAG, "No message client id, exit");
			} else {
				initializeMessageManager();
				initializeCheckOptions();
				initializeMqttHeartbeat();
				
				CrashReport.setUserId(mMessageClientId);
				mIsStarted = true;
			}
		}

		// When restarted, the service gets the last intent redelivered
		return START_REDELIVER_INTENT;
	}

	private void setCurrentVehicleId(Intent intent) {
		// An empty or missing extra falls back to a fixed placeholder id, so location messages
		// always carry some vehicle id.
		mCurrentVehicleId = intent.getStringExtra("CURRENT_VEHICLE_ID");
		if (TextUtils.isEmpty(mCurrentVehicleId)) {
			mCurrentVehicleId = "no_vehicle_uuid";
		}
	}

	private void setMessageClientId(Intent intent) {
		mMessageClientId = intent.getStringExtra("CURRENT_CLIENT_ID");
	}

	/**
	 * The manager is initialised with the client id before the callback is added and the
	 * connection is started; the dispatch topic is the only subscription made here.
	 */
	private void initializeMessageManager() {
		mMessageManager = MessageManager.getInstance();
		mMessageManager.init(mMessageClientId);
		mMessageManager.addMessageCallback(new MessageCallback());
		mMessageManager.connect();
		
		mMessageManager.subscribeTopics(AppConfig.MessageConfig.getTopicSubscribeTripDispatch());
	}

	/**
	 * Only messageArrived acts on anything; every other callback just logs.
	 */
	private class MessageCallback implements IMessageCallback {
		@Override
		public void connectionLost(Throwable cause) {
			LogManager.logW(LOG_TAG, "----------connectionLost", cause);
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			LogManager.logW(LOG_TAG, "----------messageArrived ");
			if (message != null && message.getPayload() != null) {
				LogManager.logI(LOG_TAG, "Message arrived=" + topic);
				// The payload bytes are decoded with the platform default charset.
				String msgJson = new String(message.getPayload());
				// Messages on any topic other than the dispatch topic are dropped without logging
				// their content.
				if (AppConfig.MessageConfig.getTopicSubscribeTripDispatch().equals(topic)) {
					try {
						// The JSON is parsed here only to read its type; each handler parses the
						// same text again into its own wrapper class. A parse error, or a
						// NullPointerException from switching on a missing type, is caught below
						// and reported.
						MTripWrapper tripWrapper = JsonManager.getObject(msgJson, MTripWrapper.class);
						MTripWrapper.TripTypes type = tripWrapper.type;
						LogManager.logW(LOG_TAG, "----------message type: " + type);
						switch (type) {
							case TRIP_QUOTE:
								showOrderDispatch(msgJson);
								break;
							// Cancel, route and sync messages all share the same path: store the
							// new trip list and alert the user.
							case TRIP_CANCEL:
							case TRIP_ROUTE:
							case TRIP_SYNC:
								showOrderChanged(msgJson);
								break;
							case TRIP_PAY:
								processingPayResult(msgJson);
								break;
							case USER_MESSAGE:
								processingNotificationMessageResult(msgJson);
								break;
							case DISPATCH_CONFIG_UPDATE:
								processingDispatchConfigUpdate(msgJson);
								break;
							case UPDATE_PUSH_TAGS:
								processingPushTagsUpdate(msgJson);
								break;
							default:
								break;
						}
					} catch (Exception ex) {
						LogManager.logE(LOG_TAG, "--------parser mqtt message error", ex);
						CrashReport.postCatchedException(ex);
					}
				}
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		@Override
		public void subscriptionComplete(IMqttToken asyncActionToken) {
			LogManager.logW(LOG_TAG, "----------subscriptionComplete");
		}

		@Override
		public void publishComplete(IMqttToken asyncActionToken) {
			LogManager.logW(LOG_TAG, "----------publishComplete");
		}

		@Override
		public void connectComplete(boolean reconnect, String serverURI) {
			LogManager.logW(LOG_TAG, "----------connectComplete   reconnect: " + reconnect);
		}

		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable ex) {
			LogManager.logW(LOG_TAG, "----------onFailure", ex);
		}
	}
	
	private MediaPlayer mMediaPlayer;
	
	/**
	 * A failure here is only logged, so the service keeps running without audio;
	 * MediaPlayer.create returns null on failure, which then fails inside this try.
	 */
	private void startPlayMp3() {
		try {
			mMediaPlayer = MediaPlayer.create(this, R.raw.soundless);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		} catch (Exception ex) {
			LogManager.logE(LOG_TAG, "--------start play mp3 error", ex);
			CrashReport.postCatchedException(ex);
		}
	}
	
	/**
	 * Stops only a playing player but always releases it, then clears the field so repeated calls
	 * do nothing.
	 */
	private void stopPlayMp3() {
		try {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception ex) {
			LogManager.logE(LOG_TAG, "--------stop play mp3 error", ex);
			CrashReport.postCatchedException(ex);
		}
	}
	
	/**
	 * Hands the trips, summary and constants to OrderDispatchService as one intent extra; any
	 * failure is wrapped with a message before being reported.
	 */
	private void showOrderDispatch(String msgJson) {
		try {
			MTripWrapper tripWrapper = JsonManager.getObject(msgJson, MTripWrapper.class);
			BDispatchTripsWrapper dispatchTripWrapper = 
					new BDispatchTripsWrapper(tripWrapper.trips, tripWrapper.summary, tripWrapper.constants);
			Intent intent = new Intent(this, OrderDispatchService.class);
			intent.putExtra("BUNDLE_TRIP_WRAPPER", dispatchTripWrapper);
			startService(intent);
		} catch (Exception ex) {
			LogManager.logE(LOG_TAG, "----------start OrderDispatchService error", ex);
			CrashReport.postCatchedException(new RuntimeException("----------start OrderDispatchService error", ex));
		}
	}

	private void showOrderChanged(String msgJson) {
		try {
			// The refresh broadcast goes out before parsing, so UI screens refresh even when the
			// message cannot be parsed.
			GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_TRIP_CANCEL", null);
			
			MTripWrapper routeTripWrapper = JsonManager.getObject(msgJson, MTripWrapper.class);
			BTripListWrapper bTripListWrapper = new BTripListWrapper(routeTripWrapper.trips, routeTripWrapper.constants);
			// The boolean returned by setTrips decides whether the activity and notification are
			// shown at all.
			final boolean hasTrips = StoreDataManager.getInstance().setTrips(bTripListWrapper);
			
			if (routeTripWrapper == null || routeTripWrapper.trips == null || routeTripWrapper.trips.isEmpty()) {
				LogManager.logW(LOG_TAG, "------mqtt service order change, routeTripWrapper or routeTripWrapper.trips is empty: " + msgJson);
				CrashReport.postCatchedException(new RuntimeException("------mqtt service order change, routeTripWrapper or routeTripWrapper.trips is empty: " + msgJson));
			}
			
			if (hasTrips) {
				final String msgContent;
				// Uses the message text from the server when present, else a generic trip-changed
				// string from resources.
				if (routeTripWrapper.message != null && !TextUtils.isEmpty(routeTripWrapper.message.content)) {
					msgContent = routeTripWrapper.message.content;
				} else {
					msgContent = getString(R.string.generic_mqtt_trip_changed);
				}
						
				Runnable run = new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(RootApplication.getInstance(), NotifyTripActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("CHANGED_TRIP_MSG", msgContent);
						RootApplication.getInstance().startActivity(intent);
					}
				};
				
				// The activity is started inline on the main thread, otherwise posted to a Handler
				// on the main looper.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					run.run();
				} else {
					new Handler(Looper.getMainLooper()).post(run);
				}
				
				// The notification is sent right away, without waiting for the posted activity
				// start.
				NotificationHelper.sendChangeTripNotification(RootApplication.getInstance(), msgContent);
			}
		} catch (Exception ex) {
			LogManager.logE(LOG_TAG, "-----------show order change error", ex);
			CrashReport.postCatchedException(ex);
		}
	}
	
	/**
	 * Stores the trips, then broadcasts NOTIFY_PAY_RESULT with the request and an optional
	 * message; a missing request skips the broadcast but the trips are still stored.
	 */
	private void processingPayResult(String msgJson) {
		try {
			MPayResultWrapper tripWrapper = JsonManager.getObject(msgJson, MPayResultWrapper.class);
			BTripListWrapper bTripListWrapper = new BTripListWrapper(tripWrapper.trips, tripWrapper.constants);
			StoreDataManager.getInstance().setTrips(bTripListWrapper);
			
			if (tripWrapper.request == null) {
				LogManager.logW(LOG_TAG, "------mqtt service processing pay result, request is empty: " + msgJson);
				CrashReport.postCatchedException(new RuntimeException("------mqtt service processing pay result, request is empty: " + msgJson));
			} else {
				Bundle bundle = new Bundle();
				bundle.putSerializable("NOTIFY_REQUEST", tripWrapper.request);
				bundle.putString("NOTIFY_REQUEST_PAY_RESULT_MESSAGE", tripWrapper.message != null ? tripWrapper.message.content : null);
				GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_PAY_RESULT", bundle);
			}
			
			if (tripWrapper == null || tripWrapper.trips == null || tripWrapper.trips.isEmpty()) {
				LogManager.logW(LOG_TAG, "------mqtt service processing pay result, tripWrapper or tripWrapper.trips is empty: " + msgJson);
				CrashReport.postCatchedException(new RuntimeException("------mqtt service processing pay result, tripWrapper or tripWrapper.trips is empty: " + msgJson));
			}
		} catch (Exception ex) {
			LogManager.logE(LOG_TAG, "---------deal pay result error", ex);
			CrashReport.postCatchedException(ex);
		}
	}
	
	/**
	 * msgJson is not read; each connected client just receives a bundle typed
	 * notify_notification_msg, and a failure for one client is logged while the loop goes on to
	 * the others.
	 */
	private void processingNotificationMessageResult(String msgJson) {
		Bundle result = new Bundle();
		result.putString(IPC_MSG_EXCEPTION_TYPE_KEY, IPC_MSG_NOTIFY_NOTIFICATION_MSG);

		ClientInfo[] clients = getConnectedClients();
		for (ClientInfo client : clients) {
			try {
				this.sendMessage(client, result);
			} catch (Exception ex) {
				LogManager.logE(MessageService.class, "processing notification message to UI failed.", ex);
			}
		}
	}
	
	private void processingDispatchConfigUpdate(String msgJson) {
		try {
			MDispatchConfigWrapper configWrapper = JsonManager.getObject(msgJson, MDispatchConfigWrapper.class);
			Bundle messageBundle = new Bundle();
			// DISPATCH_CONFIG_MESSAGE is broadcast for every such message, with null content when
			// there is no message; DISPATCH_CONFIG follows only when a config object is present.
			messageBundle.putString("DISPATCH_CONFIG_MESSAGE", configWrapper.message != null ? configWrapper.message.content : null);
			GenericActivity.sendRefresh(RootApplication.getInstance(), 
					"DISPATCH_CONFIG_MESSAGE", messageBundle);
			
			if (configWrapper.dispatch_config != null) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("DISPATCH_CONFIG", configWrapper.dispatch_config);
				GenericActivity.sendRefresh(RootApplication.getInstance(), 
						"DISPATCH_CONFIG", bundle);
			}
		} catch (Exception ex) {
			LogManager.logE(LOG_TAG, "---------deal dispatch cofig error", ex);
			CrashReport.postCatchedException(ex);
		}
	}

	private void processingPushTagsUpdate(String msgJson) {
		try {
			MUpdatePushTagsWrapper configWrapper = JsonManager.getObject(msgJson, MUpdatePushTagsWrapper.class);
			
			// A non-empty list replaces the JPush tags with its valid entries; a null or empty
			// list clears all tags. Each call uses a random sequence number from 0 to
			// Integer.MAX_VALUE - 1.
			if (configWrapper.push_tags != null && !configWrapper.push_tags.isEmpty()) {
				Set<String> tags = new HashSet<String>(configWrapper.push_tags);
				tags = JPushInterface.filterValidTags(tags);
				JPushInterface.setTags(RootApplication.getInstance(), new Random().nextInt(Integer.MAX_VALUE), tags);
			} else {
				JPushInterface.cleanTags(RootApplication.getInstance(), new Random().nextInt(Integer.MAX_VALUE));
			}
		} catch (Exception ex) {
			LogManager.logE(LOG_TAG, "--------process update push tags error", ex);
			CrashReport.postCatchedException(ex);
		}
	}
	
	protected void initializeLocation() {
		mLocationClient = new Client(this) {

			private GpsBean mGpsUploaded;
			private long mGpsUploadedTime;
			// Both intervals are read from SPManager in seconds and converted to milliseconds
			// once, when the client is created; later changes to the stored values do not reach
			// this client.
			private long mGpsUploadInterval = SPManager.getInstance().getGPSUploadInterval() * 1000;
			private long mGpsUploadMaxInterval = SPManager.getInstance().getGPSUploadMaximumInterval() * 1000;
					
			@Override
			protected void onServiceDisconnected() {
			}

			@Override
			protected void onServiceConnected() {
			}

			@Override
			protected void onReceiveMessage(Bundle msg, String token) {
				// An error message only broadcasts NOTIFY_LOCATION_ERROR and leaves
				// mLastLocationTime unchanged, so a run of errors ends in a location timeout.
				if (!TextUtils.isEmpty(msg.getString("LOCATION_ERROR"))) {
					GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_LOCATION_ERROR", null);
				} else {
					// The timestamp is refreshed before throttling, so fixes that are skipped
					// below still count as fresh for the timeout check.
					mLastLocationTime = System.currentTimeMillis();
					GpsBean gps = (GpsBean)msg.getSerializable("LOCATION_BEAN");
					try {
						// A virtual position stored in SPManager overrides the received
						// coordinates; if it cannot be read, the real coordinates are used and the
						// error is reported.
						GpsBean fakeGPS = SPManager.getInstance().getVirtualGPS();
						if (fakeGPS != null) {
							gps.longitude = fakeGPS.longitude;
							gps.latitude = fakeGPS.latitude;
						}
					} catch (ObjectProvider.RemoteTooLargeOrConfigException ex) {
						LogManager.logE(LOG_TAG, "-----get virtual gps error: " + ex.getMessage());
						CrashReport.postCatchedException(ex);
					}
					
					// Skip uploads that come too soon, or that repeat the last position within the maximum interval
					if (mGpsUploaded != null) {
						// Example with an upload interval of 10 s and a maximum of 60 s: a fix 5 s
						// after the last upload is skipped; at 20 s it is skipped if the
						// coordinates are unchanged and uploaded if they moved; at 70 s it is
						// uploaded even if unchanged.
						long interval = mLastLocationTime - mGpsUploadedTime;
						if (interval < mGpsUploadInterval
								|| (interval < mGpsUploadMaxInterval 
									&& mGpsUploaded.longitude.doubleValue() == gps.longitude.doubleValue()
									&& mGpsUploaded.latitude.doubleValue() == gps.latitude.doubleValue())) {
							return;
						}
					}
					
					// Without a manager nothing is published, yet the fix still becomes the
					// throttle baseline below.
					if (mMessageManager != null) {
						MCourierGpsLocationWrapper gpsLocationWrapper = new MCourierGpsLocationWrapper(
								"VEHICLE_GPS_UPDATE",
								mCurrentVehicleId,
								new OCoordinate(gps.gpsTime, gps.longitude, gps.latitude, GpsBean.GpsType.BD09LL));
						mMessageManager.publishMessage("/locations",
								JsonManager.createJsonString(gpsLocationWrapper));
						LogManager.logW(LOG_TAG, "---------publish gps, gps time: " + gps.gpsTime + "\nGPS longitude:" + gps.longitude + "\tlatitude:" + gps.latitude);
					}
					mGpsUploaded = gps;
					mGpsUploadedTime = mLastLocationTime;
				}
			}

			@Override
			protected ClientInfo onInitInfo() {
				Bundle data = new Bundle();
				// CLIENT_NAME identifies this client to LocationService when it connects.
				data.putString("CLIENT_NAME", "NEW_LOCATION");
				return new ClientInfo(data);
			}
		};

		mLocationClient.bindService(new Intent(this, LocationService.class));
		// Starting the clock at bind time makes the 20-second location timeout count from now
		// rather than staying disabled until the first fix.
		mLastLocationTime = System.currentTimeMillis();
	}

	protected void uninitializeLocation() {
		if (mLocationClient != null) {
			mLocationClient.unbindService();
		}
		
		// Clearing the time disables the timeout branch of the check task and, if a timeout was
		// reported, lets the next check report recovery.
		mLastLocationTime = null;
	}
	
	/**
	 * Runs on the Timer thread every 5 seconds. Each of the two blocks below is edge-triggered: it
	 * tells clients false once when its channel has been down for 20 seconds and true once when
	 * the channel recovers.
	 */
	private TimerTask mCheckOptionsTask = new TimerTask() {
		public void run() {
			{	//mqtt
				// Example: the connection drops at time T; checks at T+5 to T+15 send nothing; the
				// first check at T+20 or later sends false and remembers T; later checks with the
				// same T send nothing; once the manager reports no lost time again, true is sent
				// and the memory is cleared.
				Long lostTime = mMessageManager.getConnectionLostTimeMillis();
				if (lostTime == null) {
					if (mSentConnectionLostTimeMillis != null) {
						synchronized (mSendLostTimeLocker) {
							mSentConnectionLostTimeMillis = null;
							Bundle result = new Bundle();
							result.putString(IPC_MSG_EXCEPTION_TYPE_KEY, IPC_MSG_EXCEPTION_TYPE_VALUE_MQTT);
							result.putBoolean(IPC_MSG_EXCEPTION_RESULT_KEY, true);

							ClientInfo[] clients = getConnectedClients();
							for (ClientInfo client : clients) {
								try {
									sendMessage(client, result);
								} catch (RemoteException e) {
									LogManager.logE(MessageService.class, "send mqtt state to UI failed.", e);
								}
							}
						}
					}
				} else if (lostTime != mSentConnectionLostTimeMillis
						&& (System.currentTimeMillis() - lostTime) >= 20000) {
					synchronized (mSendLostTimeLocker) {
						mSentConnectionLostTimeMillis = lostTime;
						Bundle result = new Bundle();
						result.putString(IPC_MSG_EXCEPTION_TYPE_KEY, IPC_MSG_EXCEPTION_TYPE_VALUE_MQTT);
						result.putBoolean(IPC_MSG_EXCEPTION_RESULT_KEY, false);

						ClientInfo[] clients = getConnectedClients();
						for (ClientInfo client : clients) {
							try {
								sendMessage(client, result);
							} catch (RemoteException e) {
								LogManager.logE(MessageService.class, "send mqtt state to UI failed.", e);
							}
						}
					}
				}
			}
			
			{	//location
				// Example: with the last fix at time L, the first check at L+20 or later sends
				// false; a fix at any later time brings the age under 20 seconds and the next
				// check sends true.
				if (mIsLocationTimeout) {
					if (mLastLocationTime == null
							|| (System.currentTimeMillis() - mLastLocationTime) < 20000) {
						synchronized (mSendLocationLocker) {
							mIsLocationTimeout = false;
							Bundle result = new Bundle();
							result.putString(IPC_MSG_EXCEPTION_TYPE_KEY, IPC_MSG_EXCEPTION_TYPE_VALUE_GPS);
							result.putBoolean(IPC_MSG_EXCEPTION_RESULT_KEY, true);

							ClientInfo[] clients = getConnectedClients();
							for (ClientInfo client : clients) {
								try {
									sendMessage(client, result);
								} catch (RemoteException e) {
									LogManager.logE(MessageService.class, "send location state to UI failed.", e);
								}
							}
						}
					}
				} else if (mLastLocationTime != null
						&& (System.currentTimeMillis() - mLastLocationTime) >= 20000) {
					synchronized (mSendLocationLocker) {
						mIsLocationTimeout = true;
						Bundle result = new Bundle();
						result.putString(IPC_MSG_EXCEPTION_TYPE_KEY, IPC_MSG_EXCEPTION_TYPE_VALUE_GPS);
						result.putBoolean(IPC_MSG_EXCEPTION_RESULT_KEY, false);

						ClientInfo[] clients = getConnectedClients();
						for (ClientInfo client : clients) {
							try {
								sendMessage(client, result);
							} catch (RemoteException e) {
								LogManager.logE(MessageService.class, "send location state to UI failed.", e);
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Publishes a heartbeat on each tick; the null check covers ticks before the manager exists.
	 */
	private TimerTask mMqttHeartbeatTimerTask = new TimerTask() {
		public void run() {
			if (mMessageManager != null) {
				mMessageManager.publishHeartbeat();
				LogManager.logW(LOG_TAG, "---------publish heartbeat");
			}
		}
	};

	protected void initializeCheckOptions() {
		if (mTimerCheckOptions == null) {
			mTimerCheckOptions = new Timer();
			// The first run starts immediately, then repeats about every 5 seconds using
			// fixed-delay timing.
			mTimerCheckOptions.schedule(mCheckOptionsTask, new Date(), TEST_CHECK_OPTIONS_INTERVAL);
		}
	}
	
	protected void initializeMqttHeartbeat() {
		if (mTimerMqttHeartbeat == null) {
			mTimerMqttHeartbeat = new Timer();
			// The stored interval is in seconds; a stored value of zero or less makes
			// Timer.schedule throw IllegalArgumentException.
			long mqttHeartheatInterval = SPManager.getInstance().getMqttHeartbeatInterval() * 1000;
			mTimerMqttHeartbeat.schedule(mMqttHeartbeatTimerTask, new Date(), mqttHeartheatInterval);
		}
	}

	/**
	 * A cancelled Timer cannot schedule again, so the field is cleared and the next initialize
	 * call creates a new Timer.
	 */
	protected void cancelCheckOptionsTimer() {
		if (mTimerCheckOptions != null) {
			mTimerCheckOptions.cancel();
			mTimerCheckOptions = null;
		}
	}
	
	protected void cancelMqttHeartbeatTimer() {
		if (mTimerMqttHeartbeat != null) {
			mTimerMqttHeartbeat.cancel();
			mTimerMqttHeartbeat = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogManager.logI(LOG_TAG, "Message service destroyed");
		// Teardown closes MQTT first, then stops both timers so no check or heartbeat runs against
		// it, then unbinds location.
		MessageManager.getInstance().destroy();
		cancelCheckOptionsTimer();
		cancelMqttHeartbeatTimer();
		uninitializeLocation();
		// Resetting these lets a later start run the full startup again and report MQTT as
		// connected until a new loss is seen.
		mIsStarted = false;
		mSentConnectionLostTimeMillis = null;
		// LocationService is stopped as well as unbound, so it does not keep running after this
		// service.
		stopService(new Intent(this, LocationService.class));
		stopPlayMp3();
	}

	@Override
	protected void onClientConnected(ClientInfo client) {
	}

	@Override
	protected void onClientDisconnected(ClientInfo client) {
	}

	@Override
	protected void onReceiveMessage(ClientInfo from, Bundle msg, String token) {
		String type = msg.getString(IPC_MSG_EXCEPTION_TYPE_KEY, null);
		if (IPC_MSG_EXCEPTION_TYPE_VALUE_MQTT.equals(type)) {
			synchronized (mSendLostTimeLocker) {
				Bundle result = new Bundle();
				result.putBoolean(IPC_MSG_EXCEPTION_RESULT_KEY, mSentConnectionLostTimeMillis == null);

				try {
					replyMessage(from, result, token);
				} catch (RemoteException e) {
					LogManager.logE(MessageService.class, "send mqtt state to UI failed.", e);
				}
			}
		} else if (IPC_MSG_EXCEPTION_TYPE_VALUE_GPS.equals(type)) {
			synchronized (mSendLocationLocker) {
				Bundle result = new Bundle();
				result.putBoolean(IPC_MSG_EXCEPTION_RESULT_KEY, !mIsLocationTimeout);

				try {
					replyMessage(from, result, token);
				} catch (RemoteException e) {
					LogManager.logE(MessageService.class, "send location state to UI failed.", e);
				}
			}
		}
	}

	private Client mLocationClient;

	/**
	 * Period of the health-check timer in milliseconds.
	 */
	private static final int TEST_CHECK_OPTIONS_INTERVAL = 5 * 1000; // 5 seconds

}
