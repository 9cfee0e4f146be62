/*
 * Saves the courier app's session, trip, configuration and option data in one multi-process
 * preferences store and reads it back. A single lazily created instance holds the store and one
 * shared editor, and each setter writes through that editor and then calls commit. Many entries
 * pass both key and value through getEncodedString, three rounds of Base64, and objects are first
 * turned into JSON by JsonManager; their getters look up the same encoded key and undo the steps
 * in reverse. Other entries use the raw key constant and plain values, so each getter must use
 * exactly the key and value form its setter wrote.
 */
package com.solrodor.racingcourier.manager;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.OCookie;
import com.solrodor.racingcourier.json.ODownloadInfo;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.OMiniProgramConfig;
import com.solrodor.racingcourier.json.OToken;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.OTripEventOption;
import com.solrodor.racingcourier.json.OWXWebpageConfig;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BGroupTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BNotificationMessageH5Wrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.utility.Base64;
import com.solrodor.racingcourier.utility.DateUtils;
import com.solrodor.racingcourier.utility.GpsBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import xcoding.commons.util.MultiprocessPreferences;

/**
 * Final with a private constructor, so getInstance is the only way to obtain an instance.
 */
public final class SPManager {
    /**
     * Name of the preferences store opened in the constructor; changing it points the app at a
     * different, empty store.
     */
    public static final String SP_NAME = "SFRC";
    public static final String SP_KEY_USERNAME  = "username";
    public static final String SP_KEY_PASSWORD  = "password";

    /**
     * Key constants. Some are always passed through getEncodedString before use and others are
     * used as they stand, so check the matching setter and getter before reusing a key in new
     * code.
     */
    public static final String  SP_KEY_ACCESS_TOKEN                    = "access_token";
    public static final String  SP_KEY_REFRESH_TOKEN                   = "refresh_token";
    public static final String  SP_KEY_TOKEN_UPDATE_TIME               = "token_update_time";
    public static final String  SP_KEY_TOKEN_EXPIRE_TIME               = "expires_in";
    public static final String  SP_KEY_DRIVER_OBJ                      = "driver_obj";
    public static final String  SP_KEY_DEVICE_UUID                     = "device_uuid";
    public static final String  SP_KEY_TRIPS_OBJ                       = "trips_obj";
    public static final String  SP_KEY_TRIPS_OBJ_NEXT                  = "trips_obj_next";
    public static final String  SP_KEY_TRIPS_COUNT_ALL                 = "trips_count_all";
    public static final String  SP_KEY_GROUP_TRIPS_OBJ                 = "group_trips_obj";
    public static final String  SP_KEY_DOWNLOAD_INFO                   = "download_info";
    public static final String  SP_KEY_SERVER_SIGN                     = "server_sign";
    public static final String  SP_KEY_DEBUG_MODE                      = "debug_mode";
    public static final String  SP_KEY_VIRTUAL_LONGITUDE               = "virtual_longitude";
    public static final String  SP_KEY_VIRTUAL_LATITUDE                = "virtual_latitude";
    public static final String  SP_KEY_GPS_UPLOAD_INTERVAL             = "gps_upload_interval";
    public static final String  SP_KEY_SCANED_TRACKINT_NUMBERS         = "scaned_tracking_numbers";
    public static final String  SP_KEY_MQTT_AUTOMATIC_RECONNECT        = "mqtt_automatic_reconnect";
    public static final String  SP_KEY_MQTT_CLEAN_SESSION              = "mqtt_clean_session";
    public static final String  SP_KEY_MQTT_CONNECTION_TIMEOUT         = "mqtt_connection_timeout";
    public static final String  SP_KEY_MQTT_KEEP_ALIVE_INTERVAL        = "mqtt_keep_alive_interval";
    public static final String  SP_KEY_MQTT_HEARTBEAT_INTERVAL         = "mqtt_heartbeat_interval";
    public static final String  SP_KEY_DISPATCH_WRAPPER                = "dispatch_wrapper";
    public static final String  SP_KEY_LASTEST_NOTIFICATION_MESSAGE_CHECKSUM = "lastest_notification_message_checksum";
    public static final String  SP_KEY_LASTEST_NOTIFICATION_MESSAGE_TIMESTAMP = "lastest_notification_message_timestamp";
    public static final String  SP_KEY_FIRST_INIALIZE_APP              = "first_inialize_app";
    public static final String  SP_KEY_CLIENT_REGISTER_ENABLED         = "client_register_enabled";
    public static final String  SP_KEY_CLIENT_REGISTER_URL             = "client_register_url";
    public static final String  SP_KEY_IS_PROCESSING_DIRTECT_ORDER     = "is_processing_dirtect_order";
    public static final String  SP_KEY_MERCHANT_MINI_PROGRAM_CONFIG    = "merchant_mini_program_config";
    public static final String  SP_KEY_CUSTOMER_MINI_PROGRAM_CONFIG    = "costomer_mini_program_config";
    public static final String  SP_KEY_INVITE_DRIVER_WEBPAGE_CONFIG    = "invite_driver_webpage_config";
    public static final String  SP_KEY_URL_WHITE_LIST                  = "url_white_list";
    public static final String  SP_KEY_SERVER_CUSTOM_HOST              = "server_custom_host";
    public static final String  SP_KEY_SERVER_CUSTOM_MQTT              = "server_custom_mqtt";
    public static final String  SP_KEY_SERVER_CUSTOM_MQTT_PORT         = "server_custom_mqtt_port";
    public static final String  SP_KEY_VEHICLE_TYPE                    = "vehicle_type";
    public static final String  SP_KEY_HAS_NEW_VERSION                 = "has_new_version";
    public static final String  SP_KEY_TRIPID_PRE_COMPLETED            = "tripid_pre_completed";
    public static final String  SP_KEY_GPS_UPLOAD_MAXIMUM_INTERVAL     = "gps_upload_maximum_interval";
    public static final String  KEY_TO_PICK_UP_OPTIONS                 = "to_pick_up_options";
    public static final String  KEY_TO_DROP_OFF_OPTIONS                = "to_drop_off_options";
    public static final String  KEY_PAY_OPTIONS                        = "pay_options";
    public static final String  KEY_DROP_OFF_OPTIONS                   = "drop_off_options";
    public static final String  KEY_DROP_OFF_ABNORMAL_OPTIONS          = "drop_off_abnormal_options";
    public static final String  SP_KEY_COOKIES                         = "url_cookies";

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static SPManager mInstance = null;

    /**
     * Store shared by every getter; the setters write to it through mEditor.
     */
    private MultiprocessPreferences.MultiprocessSharedPreferences mPreferences = null;
    /**
     * One editor, created once and reused by every setter, so puts from different setters go
     * through the same object.
     */
    private MultiprocessPreferences.Editor                       mEditor = null;

    private SPManager() {
        // Opens the store through RootApplication.getInstance(), so the application object must
        // already exist before the first getInstance call.
        this.mPreferences = MultiprocessPreferences.getSharedPreferences(RootApplication.getInstance(), SP_NAME);
        // The editor is taken once here instead of per write, and every setter relies on it.
        this.mEditor = mPreferences.edit();
    }

    /**
     * 获取 SPManager 实例对象。
     *
     * @return SPManager 实例对象
     */
    public static SPManager getInstance() {
        // The first call builds the object; later calls return that same object, and so the same
        // store and editor.
        if (mInstance == null) {
            mInstance = new SPManager();
        }
        return mInstance;
    }

    /**
     * 将字符进行多重 Base64 编码，以便存入 Shared Preferences 中。
     * @param strInfo 字符串
     * @return 多重编码字符串，即 Base64(Base64(Base64(strInfo)))
     */
    private String getEncodedString(String strInfo) {
        // Null or empty input gives null, so a setter given an empty string stores null and its
        // getter then returns null, not an empty string.
        if (TextUtils.isEmpty(strInfo)) {
            return null;
        }

        // Each round encodes the bytes of the previous round's output; getDecodedString must undo
        // exactly three rounds in the reverse order.
        strInfo = Base64.encode(strInfo.getBytes());
        strInfo = Base64.encode(strInfo.getBytes());
        strInfo = Base64.encode(strInfo.getBytes());

        return strInfo;
    }

    /**
     * 将从 Shared Preferences 中取出的字符进行 Base64 解码（解码出本来编码的字符）。
     * @param strInfo 字符串
     * @return 解码字符串
     */
    private String getDecodedString(String strInfo) {
        // A missing entry comes back from the store as null and is passed through as null, so
        // getters that decode first need no separate null check.
        if (TextUtils.isEmpty(strInfo)) {
            return null;
        }

        // Three decode rounds mirror the three encode rounds; a value stored without
        // getEncodedString cannot be read through this method.
        strInfo = new String(Base64.decode(strInfo));
        strInfo = new String(Base64.decode(strInfo));
        strInfo = new String(Base64.decode(strInfo));

        return strInfo;
    }

    public void setDeviceUUID(String deviceUUID) {
        // Both the key and the UUID are encoded; a null or empty UUID is stored as null.
        mEditor.putString(getEncodedString(SP_KEY_DEVICE_UUID), getEncodedString(deviceUUID));
        mEditor.commit();
    }

    public String getDeviceUUID() {
        return getDecodedString(mPreferences.getString(getEncodedString(SP_KEY_DEVICE_UUID), null));
    }

    public void setAccessToken(OToken token) {
        if (token != null) {
            // The access and refresh tokens are stored as encoded strings, while the two numbers
            // below are stored under encoded keys but as plain int and long values.
            mEditor.putString(getEncodedString(SP_KEY_ACCESS_TOKEN), getEncodedString(token.access_token));
            mEditor.putString(getEncodedString(SP_KEY_REFRESH_TOKEN), getEncodedString(token.refresh_token));
            // A null expires_in is saved as -1, the same sentinel getAccessToken treats as "no
            // token".
            if (token.expires_in != null) mEditor.putInt(getEncodedString(SP_KEY_TOKEN_EXPIRE_TIME), token.expires_in);
            else mEditor.putInt(getEncodedString(SP_KEY_TOKEN_EXPIRE_TIME), -1);
            if (token.token_update_time != null) mEditor.putLong(getEncodedString(SP_KEY_TOKEN_UPDATE_TIME), token.token_update_time);
            else mEditor.putLong(getEncodedString(SP_KEY_TOKEN_UPDATE_TIME), -1);

        } else {
            // A null token clears both strings and resets both numbers to -1, so the next
            // getAccessToken returns null.
            mEditor.putString(getEncodedString(SP_KEY_ACCESS_TOKEN), null);
            mEditor.putString(getEncodedString(SP_KEY_REFRESH_TOKEN), null);
            mEditor.putLong(getEncodedString(SP_KEY_TOKEN_UPDATE_TIME), -1);
            mEditor.putInt(getEncodedString(SP_KEY_TOKEN_EXPIRE_TIME), -1);
        }
        mEditor.commit();
    }

    /**
     * Rebuilds the token from four separate entries and returns it only if all four are present.
     */
    public OToken getAccessToken() {
        OToken token = new OToken();

        token.access_token      = getDecodedString(mPreferences.getString(getEncodedString(SP_KEY_ACCESS_TOKEN), null));
        token.refresh_token     = getDecodedString(mPreferences.getString(getEncodedString(SP_KEY_REFRESH_TOKEN), null));
        token.token_update_time = mPreferences.getLong(getEncodedString(SP_KEY_TOKEN_UPDATE_TIME), -1);
        token.expires_in        = mPreferences.getInt(getEncodedString(SP_KEY_TOKEN_EXPIRE_TIME), -1);

        // Any missing part gives null, so callers get either a complete token or none. A stored
        // expires_in or update time that really equals -1 is also read as missing.
        if (token.access_token == null || token.refresh_token == null
                || token.token_update_time == -1
                || token.expires_in == -1) {

            return null;
        }
        return token;
    }

    public void setDriverObject(ODriver object) {
        // The driver is turned into JSON and then encoded; null clears the entry.
        if (object != null) mEditor.putString(getEncodedString(SP_KEY_DRIVER_OBJ), getEncodedString(JsonManager.createJsonString(object)));
        else mEditor.putString(getEncodedString(SP_KEY_DRIVER_OBJ), null);
        mEditor.commit();
    }

    public ODriver getDriverObject() {
        String str_info = mPreferences.getString(getEncodedString(SP_KEY_DRIVER_OBJ), null);
        // The emptiness check runs on the encoded text before decoding; an absent entry returns
        // null without calling JsonManager.
        if (!TextUtils.isEmpty(str_info)) {
            return JsonManager.getObject(getDecodedString(str_info), ODriver.class);
        }
        return null;
    }

    /**
     * Replaces the current trip, the next trip and the total count in one commit. A null wrapper
     * clears its entry, while the count is always overwritten.
     */
    public void setTripsInfo(BTripWrapper tripWrapper, BTripWrapper nextTripWrapper, int count) {
        if (tripWrapper != null) mEditor.putString(getEncodedString(SP_KEY_TRIPS_OBJ), getEncodedString(JsonManager.createJsonString(tripWrapper)));
        else mEditor.putString(getEncodedString(SP_KEY_TRIPS_OBJ), null);

        if (nextTripWrapper != null) mEditor.putString(getEncodedString(SP_KEY_TRIPS_OBJ_NEXT), getEncodedString(JsonManager.createJsonString(nextTripWrapper)));
        else mEditor.putString(getEncodedString(SP_KEY_TRIPS_OBJ_NEXT), null);

        // The count is stored under an encoded key as a plain int; getTripCount reads it back with
        // a default of 0.
        mEditor.putInt(getEncodedString(SP_KEY_TRIPS_COUNT_ALL), count);
        mEditor.commit();
    }

    /**
     * Updates only the current trip and leaves the next trip and count alone; a null wrapper
     * writes nothing and skips the commit.
     */
    public void updateTripInfo(BTripWrapper tripWrapper) {
        if (tripWrapper != null) {
            mEditor.putString(getEncodedString(SP_KEY_TRIPS_OBJ), getEncodedString(JsonManager.createJsonString(tripWrapper)));
            mEditor.commit();
        }
    }

    public void setGroupTripsInfo(BGroupTripsWrapper groupTripsWrapper) {
        // A null wrapper stores null under the encoded key, clearing any earlier group trips.
        String tripsInfo = groupTripsWrapper == null ? null
                : getEncodedString(JsonManager.createJsonString(groupTripsWrapper));
        mEditor.putString(getEncodedString(SP_KEY_GROUP_TRIPS_OBJ), tripsInfo);
        this.mEditor.commit();
    }

    public BGroupTripsWrapper getGroupTripsInfo() {
        String str_info = mPreferences.getString(getEncodedString(SP_KEY_GROUP_TRIPS_OBJ), null);
        if (!TextUtils.isEmpty(str_info)) {
            return JsonManager.getObject(getDecodedString(str_info), BGroupTripsWrapper.class);
        }
        return null;
    }

    public BTripWrapper getCurrentTrip() {
        String str_info = mPreferences.getString(getEncodedString(SP_KEY_TRIPS_OBJ), null);
        if (!TextUtils.isEmpty(str_info)) {
            return JsonManager.getObject(getDecodedString(str_info), BTripWrapper.class);
        }
        return null;
    }

    public BTripWrapper getNextTrip() {
        String str_info = mPreferences.getString(getEncodedString(SP_KEY_TRIPS_OBJ_NEXT), null);
        if (!TextUtils.isEmpty(str_info)) {
            return JsonManager.getObject(getDecodedString(str_info), BTripWrapper.class);
        }
        return null;
    }

    public int getTripCount() {
        // Returns 0 when setTripsInfo has never run.
        return mPreferences.getInt(getEncodedString(SP_KEY_TRIPS_COUNT_ALL), 0);
    }

    public void setLastCompletedTripId(String trip_id) {
        // A null or empty trip id is stored as null, so getLastCompletedTripId then returns null.
        mEditor.putString(getEncodedString(SP_KEY_TRIPID_PRE_COMPLETED), getEncodedString(trip_id));
        mEditor.commit();
    }

    public String getLastCompletedTripId() {
        return getDecodedString(mPreferences.getString(getEncodedString(SP_KEY_TRIPID_PRE_COMPLETED), null));
    }

    public void setDownloadInfo(ODownloadInfo downloadInfoObject) {
        // Stored as encoded JSON like the driver object; null clears the entry.
        if (downloadInfoObject != null) mEditor.putString(getEncodedString(SP_KEY_DOWNLOAD_INFO), getEncodedString(JsonManager.createJsonString(downloadInfoObject)));
        else mEditor.putString(getEncodedString(SP_KEY_DOWNLOAD_INFO), null);
        mEditor.commit();
    }

    public ODownloadInfo getDownloadInfo() {
        String str_info = mPreferences.getString(getEncodedString(SP_KEY_DOWNLOAD_INFO), null);
        if (!TextUtils.isEmpty(str_info)) {
            return JsonManager.getObject(getDecodedString(str_info), ODownloadInfo.class);
        }
        return null;
    }

    public void setServerSign(int serverSign) {
        // Stored as a plain int under an encoded key; the getter below limits which values come
        // back.
        mEditor.putInt(getEncodedString(SP_KEY_SERVER_SIGN), serverSign);
        mEditor.commit();
    }

    public int getServerSignAutoMatch() {
        // Only 1 through 5 are returned as stored; anything else, and the missing-entry default,
        // yields 4. For example a stored 7 reads back as 4, and a stored 2 reads back as 2.
        int sign = mPreferences.getInt(getEncodedString(SP_KEY_SERVER_SIGN), 4);
        switch (sign) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return sign;
            default:
                return 4;
        }
    }

    public boolean isDebugMode() {
        // Defaults to false when never set.
        return mPreferences.getBoolean(getEncodedString(SP_KEY_DEBUG_MODE), false);
    }

    public void setDebugMode(boolean isDebug) {
        mEditor.putBoolean(getEncodedString(SP_KEY_DEBUG_MODE), isDebug);
        mEditor.commit();
    }

    public void setVirtualGPS(GpsBean gpsBean) {
        if (gpsBean != null) {
            // Raw keys and plain text values: each coordinate is written with String.valueOf, so
            // 113.9 is stored as the text "113.9".
            mEditor.putString(SP_KEY_VIRTUAL_LONGITUDE, String.valueOf(gpsBean.longitude));
            mEditor.putString(SP_KEY_VIRTUAL_LATITUDE, String.valueOf(gpsBean.latitude));
        } else {
            // A null bean clears both coordinates, so getVirtualGPS returns null afterwards.
            mEditor.putString(SP_KEY_VIRTUAL_LONGITUDE, null);
            mEditor.putString(SP_KEY_VIRTUAL_LATITUDE, null);
        }
        mEditor.commit();
    }

    public GpsBean getVirtualGPS() {
        String strLongitude = mPreferences.getString(SP_KEY_VIRTUAL_LONGITUDE, null);
        String strLatitude = mPreferences.getString(SP_KEY_VIRTUAL_LATITUDE, null);
        // A bean is returned only when both coordinates are present; Double.valueOf throws
        // NumberFormatException if either stored text is not a number.
        if (strLongitude != null && strLatitude != null) {
            GpsBean gpsBean = new GpsBean();
            gpsBean.longitude = Double.valueOf(strLongitude);
            gpsBean.latitude = Double.valueOf(strLatitude);
            return gpsBean;
        }
        return null;
    }

    public void setGPSUploadInterval(int interval) {
        mEditor.putInt(SP_KEY_GPS_UPLOAD_INTERVAL, interval);
        mEditor.commit();
    }

    public int getGPSUploadInterval() {
        // Returns 5 when no interval has been stored.
        return mPreferences.getInt(SP_KEY_GPS_UPLOAD_INTERVAL, 5);
    }

    /**
     * 设置mqtt心跳包发送时间间隔
     * @param interval 时间间隔
     */
    public void setMqttHeartbeatInterval(int interval) {
        mEditor.putInt(SP_KEY_MQTT_HEARTBEAT_INTERVAL, interval);
        mEditor.commit();
    }

    /**
     * 获取mqtt心跳包发送时间间隔
     * @return 时间间隔
     */
    public int getMqttHeartbeatInterval() {
        // Returns 5 when no interval has been stored.
        return mPreferences.getInt(SP_KEY_MQTT_HEARTBEAT_INTERVAL, 5);
    }

    public void setGPSUploadMaximumInterval(int interval) {
        mEditor.putInt(SP_KEY_GPS_UPLOAD_MAXIMUM_INTERVAL, interval);
        mEditor.commit();
    }

    public int getGPSUploadMaximumInterval() {
        // Returns 30 when no maximum has been stored.
        return mPreferences.getInt(SP_KEY_GPS_UPLOAD_MAXIMUM_INTERVAL, 30);
    }

    public void setScanedTrackingNumbers(ArrayList<String> numbers) {
        // The list's toString form has its spaces removed, then is JSON-encoded as one string and
        // Base64-encoded. For example ["A1","B2"] becomes the text "[A1, B2]", then "[A1,B2]".
        // Spaces inside a number are removed as well.
        String numbersInfo = numbers == null ? null
                : getEncodedString(JsonManager.createJsonString(numbers.toString().replace(" ", "")));
        mEditor.putString(getEncodedString(SP_KEY_SCANED_TRACKINT_NUMBERS), numbersInfo);
        this.mEditor.commit();
    }

    public ArrayList<String> getScanedTrackNumbers() {
        String scanedNumbers = mPreferences.getString(getEncodedString(SP_KEY_SCANED_TRACKINT_NUMBERS), null);
        if (!TextUtils.isEmpty(scanedNumbers)) {
            try {
                // Undoes the setter: decode, parse back to the string "[A1,B2]", strip the
                // brackets to "A1,B2", then split on commas into ["A1","B2"]. A number that
                // contained a comma comes back as two entries.
                scanedNumbers = JsonManager.getObject(getDecodedString(scanedNumbers), String.class);
                scanedNumbers = scanedNumbers.replace("[", "").replace("]", "");
                // An empty stored list gives "" after stripping, and "".split(",") returns one
                // empty string, so the result has one element rather than none.
                return new ArrayList<>(Arrays.asList(scanedNumbers.split(",")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public void setMqttAutomaticReconnect(boolean automaticReconnect) {
        mEditor.putBoolean(SP_KEY_MQTT_AUTOMATIC_RECONNECT, automaticReconnect);
        mEditor.commit();
    }

    public boolean getMqttAutomaticReconnect() {
        // Defaults to true when never set.
        return mPreferences.getBoolean(SP_KEY_MQTT_AUTOMATIC_RECONNECT, true);
    }

    public void setMqttCleanSession(boolean cleanSession) {
        mEditor.putBoolean(SP_KEY_MQTT_CLEAN_SESSION, cleanSession);
        mEditor.commit();
    }

    public boolean getMqttCleanSession() {
        // Defaults to true when never set.
        return mPreferences.getBoolean(SP_KEY_MQTT_CLEAN_SESSION, true);
    }

    public void setMqttConnectTimeout(int connectTimeout) {
        mEditor.putInt(SP_KEY_MQTT_CONNECTION_TIMEOUT, connectTimeout);
        mEditor.commit();
    }

    public int getMqttConnectTimeout() {
        // Returns 30 when no timeout has been stored.
        return mPreferences.getInt(SP_KEY_MQTT_CONNECTION_TIMEOUT, 30);
    }

    public void setMqttKeepAliveInterval(int keepAliveInterval) {
        mEditor.putInt(SP_KEY_MQTT_KEEP_ALIVE_INTERVAL, keepAliveInterval);
        mEditor.commit();
    }

    public int getMqttKeepAliveInterval() {
        // Returns 200 when no interval has been stored.
        return mPreferences.getInt(SP_KEY_MQTT_KEEP_ALIVE_INTERVAL, 200);
    }

    public void setDispatchTripsWrapper(BDispatchTripsWrapper dispatchTripsWrapper) {
        // The key is used raw while the value is encoded JSON; the getter reads with the same raw
        // key.
        mEditor.putString(SP_KEY_DISPATCH_WRAPPER, getEncodedString(JsonManager.createJsonString(dispatchTripsWrapper)));
        this.mEditor.commit();
    }

    public BDispatchTripsWrapper getDispatchTripsWrapper() {
        String str_info = mPreferences.getString(SP_KEY_DISPATCH_WRAPPER, null);
        if (!TextUtils.isEmpty(str_info)) {
            // Decoding runs only on non-empty text; an absent entry returns null.
            return JsonManager.getObject(getDecodedString(str_info), BDispatchTripsWrapper.class);
        }
        return null;
    }

    public void setNotificationMessagesInfo(BNotificationMessageH5Wrapper wrapper) {
        // A null wrapper clears both the checksum and the timestamp in one commit and returns
        // early.
        if (wrapper == null) {
            mEditor.putString(SP_KEY_LASTEST_NOTIFICATION_MESSAGE_CHECKSUM, null);
            mEditor.putString(SP_KEY_LASTEST_NOTIFICATION_MESSAGE_TIMESTAMP, null);
            mEditor.commit();

            return;
        }

        // Both entries use raw keys and plain values. The timestamp is formatted with the
        // YYYY_MM_DD_T_HH_MM_SS_SSSZ pattern, and a null timestamp is stored as null.
        mEditor.putString(SP_KEY_LASTEST_NOTIFICATION_MESSAGE_CHECKSUM, wrapper.checksum);
        mEditor.putString(
                SP_KEY_LASTEST_NOTIFICATION_MESSAGE_TIMESTAMP,
                wrapper.timestamp != null ? DateUtils.format(wrapper.timestamp, DateUtils.DateFormatType.YYYY_MM_DD_T_HH_MM_SS_SSSZ) : null
        );
        mEditor.commit();
    }

    public String getNotificationMessageChecksum() {
        // Returns an empty string, not null, when no checksum is stored.
        return mPreferences.getString(SP_KEY_LASTEST_NOTIFICATION_MESSAGE_CHECKSUM, "");
    }

    public String getNotificationMessageTimestamp() {
        // Returns an empty string, not null, when no timestamp is stored.
        return mPreferences.getString(SP_KEY_LASTEST_NOTIFICATION_MESSAGE_TIMESTAMP, "");
    }

    public void setFirstInializeApp(boolean isFirst) {
        mEditor.putBoolean(SP_KEY_FIRST_INIALIZE_APP, isFirst);
        mEditor.commit();
    }

    public boolean isFirstInializeApp() {
        // Defaults to true, so the app is treated as on its first start until false is stored.
        return mPreferences.getBoolean(SP_KEY_FIRST_INIALIZE_APP, true);
    }

    public void setClientRegisterEnabled(boolean enabled) {
        mEditor.putBoolean(SP_KEY_CLIENT_REGISTER_ENABLED, enabled);
        mEditor.commit();
    }

    public boolean isClientRegisterEnabled() {
        // Defaults to false when never set.
        return mPreferences.getBoolean(SP_KEY_CLIENT_REGISTER_ENABLED, false);
    }

    public void setClientRegisterUrl(String url) {
        mEditor.putString(SP_KEY_CLIENT_REGISTER_URL, url);
        mEditor.commit();
    }

    public String getClientRegisterUrl() {
        // Returns null when no URL has been stored.
        return mPreferences.getString(SP_KEY_CLIENT_REGISTER_URL, null);
    }

    public void setIsProcessingDirtectOrder(boolean isProcessing) {
        mEditor.putBoolean(SP_KEY_IS_PROCESSING_DIRTECT_ORDER, isProcessing);
        mEditor.commit();
    }

    public boolean isProcessingDirtectOrder() {
        // Defaults to false when never set.
        return mPreferences.getBoolean(SP_KEY_IS_PROCESSING_DIRTECT_ORDER, false);
    }

    public void setMerchantMiniProgramConfig(OMiniProgramConfig config) {
        String configStr = config == null ? null : getEncodedString(JsonManager.createJsonString(config));
        // Key encoded, value encoded JSON; a null config stores null.
        mEditor.putString(getEncodedString(SP_KEY_MERCHANT_MINI_PROGRAM_CONFIG), configStr);
        mEditor.commit();
    }

    public OMiniProgramConfig getMechantMiniProgramConfig() {
        String configStr = mPreferences.getString(getEncodedString(SP_KEY_MERCHANT_MINI_PROGRAM_CONFIG), null);
        // An absent or empty entry returns null without calling JsonManager.
        if (!TextUtils.isEmpty(configStr)) {
            return JsonManager.getObject(getDecodedString(configStr), OMiniProgramConfig.class);
        }
        return null;
    }

    public void setCustomerMiniProgramConfig(OMiniProgramConfig config) {
        String configStr = config == null ? null : getEncodedString(JsonManager.createJsonString(config));
        // Same storage form as the merchant config, under its own key.
        mEditor.putString(getEncodedString(SP_KEY_CUSTOMER_MINI_PROGRAM_CONFIG), configStr);
        mEditor.commit();
    }

    public OMiniProgramConfig getCustomerMiniProgramConfig() {
        String configStr = mPreferences.getString(getEncodedString(SP_KEY_CUSTOMER_MINI_PROGRAM_CONFIG), null);
        if (!TextUtils.isEmpty(configStr)) {
            return JsonManager.getObject(getDecodedString(configStr), OMiniProgramConfig.class);
        }
        return null;
    }

    public void setInviteDriverWebpageConfig(OWXWebpageConfig config) {
        String configStr = config == null ? null : getEncodedString(JsonManager.createJsonString(config));
        // Same encoded-key, encoded-JSON form as the two mini-program configs above.
        mEditor.putString(getEncodedString(SP_KEY_INVITE_DRIVER_WEBPAGE_CONFIG), configStr);
        mEditor.commit();
    }

    public OWXWebpageConfig getInviteDriverWebpageConfig() {
        String configStr = mPreferences.getString(getEncodedString(SP_KEY_INVITE_DRIVER_WEBPAGE_CONFIG), null);
        if (!TextUtils.isEmpty(configStr)) {
            return JsonManager.getObject(getDecodedString(configStr), OWXWebpageConfig.class);
        }
        return null;
    }

    public void setUrlWhiteList(List<String> urlList) {
        // A null or empty list writes nothing and does not commit, so any earlier list stays
        // stored.
        if (urlList != null && !urlList.isEmpty()) {
            String strList = getEncodedString(JsonManager.createJsonString(urlList));
            mEditor.putString(getEncodedString(SP_KEY_URL_WHITE_LIST), strList);
            mEditor.commit();
        }
    }

    public List<String> getUrlWhiteList() {
        String urlWhiteList = mPreferences.getString(getEncodedString(SP_KEY_URL_WHITE_LIST), null);
        // With nothing stored, getDecodedString gives null and that null is handed straight to
        // JsonManager.getList.
        return JsonManager.getList(getDecodedString(urlWhiteList), String.class);
    }

    public void setCustomServer(String host, String mqttServer, Integer mqttPort) {
        // All three entries use raw keys and plain values and are committed together.
        mEditor.putString(SP_KEY_SERVER_CUSTOM_HOST, host);
        mEditor.putString(SP_KEY_SERVER_CUSTOM_MQTT, mqttServer);
        // mqttPort is unboxed for putInt, so a null port throws NullPointerException before the
        // commit runs.
        mEditor.putInt(SP_KEY_SERVER_CUSTOM_MQTT_PORT, mqttPort);
        mEditor.commit();
    }

    public String getCustomServerHost() {
        return mPreferences.getString(SP_KEY_SERVER_CUSTOM_HOST, null);
    }

    public String getCustomServerMqtt() {
        return mPreferences.getString(SP_KEY_SERVER_CUSTOM_MQTT, null);
    }

    public int getCustomServerMqttPort() {
        // Returns -1 when no custom port has been stored.
        return mPreferences.getInt(SP_KEY_SERVER_CUSTOM_MQTT_PORT, -1);
    }

    public void setVehicleType(HashMap<String, String> info) {
        // Stored as plain JSON under a raw key, with no Base64 step.
        mEditor.putString(SP_KEY_VEHICLE_TYPE, JsonManager.createJsonString(info));
        mEditor.commit();
    }

    public HashMap<String, String> getVehicleType() {
        String info = mPreferences.getString(SP_KEY_VEHICLE_TYPE, null);
        if (!TextUtils.isEmpty(info)) {
            // The anonymous TypeToken subclass keeps the generic type, so Gson can build a
            // HashMap<String, String> instead of a raw map.
            return JsonManager.getObject(info, new TypeToken<HashMap<String, String>>(){}.getType());
        }
        return null;
    }

    public void setHasNewVersion(boolean hasNewVersion) {
        mEditor.putBoolean(SP_KEY_HAS_NEW_VERSION, hasNewVersion);
        mEditor.commit();
    }

    public boolean isHasNewVersion() {
        return mPreferences.getBoolean(SP_KEY_HAS_NEW_VERSION, false);
    }

    public void setTripEventOptionsByType(OTrip.TripEventOptionType optionType, List<OTripEventOption> options) {
        // Each option type has its own raw key holding plain JSON. Any other type, including null,
        // writes nothing, but commit still runs.
        if (optionType == OTrip.TripEventOptionType.TO_PICK_UP_OPTION) {
            mEditor.putString(KEY_TO_PICK_UP_OPTIONS, JsonManager.createJsonString(options));
        } else if (optionType == OTrip.TripEventOptionType.TO_DROP_OFF_OPTION) {
            mEditor.putString(KEY_TO_DROP_OFF_OPTIONS, JsonManager.createJsonString(options));
        } else if (optionType == OTrip.TripEventOptionType.PAY_OPTION) {
            mEditor.putString(KEY_PAY_OPTIONS, JsonManager.createJsonString(options));
        } else if (optionType == OTrip.TripEventOptionType.DROP_OFF_OPTION) {
            mEditor.putString(KEY_DROP_OFF_OPTIONS, JsonManager.createJsonString(options));
        } else if (optionType == OTrip.TripEventOptionType.DROP_OFF_ABNORMAL_OPTION) {
            mEditor.putString(KEY_DROP_OFF_ABNORMAL_OPTIONS, JsonManager.createJsonString(options));
        }
        mEditor.commit();
    }

    public List<OTripEventOption> getTripEventOptionsOptionsByType(OTrip.TripEventOptionType optionType) {
        // Stays null for a type with no branch below, so the method returns null for such a type.
        String optionsStr = null;
        if (optionType == OTrip.TripEventOptionType.TO_PICK_UP_OPTION) {
            optionsStr = mPreferences.getString(KEY_TO_PICK_UP_OPTIONS, null);
        } else if (optionType == OTrip.TripEventOptionType.TO_DROP_OFF_OPTION) {
            optionsStr = mPreferences.getString(KEY_TO_DROP_OFF_OPTIONS, null);
        } else if (optionType == OTrip.TripEventOptionType.PAY_OPTION) {
            optionsStr = mPreferences.getString(KEY_PAY_OPTIONS, null);
        } else if (optionType == OTrip.TripEventOptionType.DROP_OFF_OPTION) {
            optionsStr = mPreferences.getString(KEY_DROP_OFF_OPTIONS, null);
        } else if (optionType == OTrip.TripEventOptionType.DROP_OFF_ABNORMAL_OPTION) {
            optionsStr = mPreferences.getString(KEY_DROP_OFF_ABNORMAL_OPTIONS, null);
        }

        if (!TextUtils.isEmpty(optionsStr)) {
            // A TypeToken again supplies the full List<OTripEventOption> type for Gson.
            return JsonManager.getObject(optionsStr, new TypeToken<List<OTripEventOption>>(){}.getType());
        }
        return null;
    }

    public void saveCookies(OCookie cookie) {
        // Encoded key and encoded JSON value; a null cookie stores null.
        String cookieStr = cookie == null ? null : getEncodedString(JsonManager.createJsonString(cookie));
        mEditor.putString(getEncodedString(SP_KEY_COOKIES), cookieStr);
        mEditor.commit();
    }

    public OCookie getCookies() {
        // Decodes before the emptiness check; this works because getDecodedString returns null for
        // a missing entry.
        String cookieStr = getDecodedString(mPreferences.getString(getEncodedString(SP_KEY_COOKIES), null));
        if (!TextUtils.isEmpty(cookieStr)) {
            return JsonManager.getObject(cookieStr, OCookie.class);
        }
        return null;
    }

}
