/*
 * Dispatches JPush broadcasts by intent action. Registration, notification-received, rich-push and
 * connection events are only logged. A custom message whose extras JSON has
 * tinker_patch_update_notification equal to "1" starts a TinkerPatch patch fetch. An opened
 * notification whose extras hold a url opens WebFragment with that URL, a title and, for
 * whitelisted URLs, a token header. An exception in any branch is caught by the outer handler and
 * logged.
 */
package com.solrodor.racingcourier.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.fragment.WebFragment;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.tinkerpatch.sdk.TinkerPatch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xcoding.commons.util.LogManager;

/**
 * 自定义接收器
 */
public class MyJPushBroadcastReceiver extends BroadcastReceiver {
    /**
     * The class object serves as the log tag for every LogManager call.
     */
    private static final Class<MyJPushBroadcastReceiver> TAG = MyJPushBroadcastReceiver.class;

    /**
     * Keys read from the extras JSON of an opened notification.
     */
    static class JPushExtraKey {
        public static final String URL = "url";
        public static final String TITLE = "title";
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // When the intent has no extras, bundle is null; the NullPointerException from a
            // branch that reads it ends in the outer catch.
            Bundle bundle = intent.getExtras();
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                LogManager.logD(TAG, "[MyReceiver] 接收Registration Id : " + regId);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                LogManager.logD(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));

                //从这里解析消息自定义json管理jpush发来的各种消息：
                //{"tinker_patch_update_notification":"1"}

                String extrasStr = bundle.getString("cn.jpush.android.EXTRA");

                if (TextUtils.isEmpty(extrasStr)) {
                    LogManager.logW(TAG, "-----receive custom message, but content is empty");
                } else {
                    try {
                        JSONObject extras = new JSONObject(extrasStr);
                        if (extras == null) {
                            LogManager.logW(TAG, "-----receive custom message, but extras json object is null");
                        } else {
                            // getString throws JSONException when the key is absent, so a custom
                            // message without this key is logged as an error in the catch below.
                            String tinkerPatchUpdateValue = extras.getString("tinker_patch_update_notification");
                            if ("1".equals(tinkerPatchUpdateValue)) {
                                LogManager.logW(TAG, "----jpush receive tinker patch update notification");
                                TinkerPatch.with().fetchPatchUpdate(true);
                            }
                        }
                    } catch (JSONException e) {
                        LogManager.logE(TAG, e.getMessage());
                    }
                }
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                // getInt returns 0 when the ID is missing.
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                LogManager.logD(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                LogManager.logW(TAG, "[MyReceiver] 用户点击打开了通知");
                //根据业务自定义
                Bundle mybundle = intent.getExtras();
                if (mybundle != null) {
                    String extras = mybundle.getString("cn.jpush.android.EXTRA");

                    if (!TextUtils.isEmpty(extras)) {
                        Map<String, Object> map = Utilities.jsonToMap(extras);
                        // A null map, meaning extras that could not be turned into a map, skips
                        // the navigation.
                        if (map != null) {
                            String url = null;
                            String title = null;
                            if (map.containsKey(JPushExtraKey.URL)) {
                                // A url value that is not a string throws ClassCastException,
                                // which the outer catch logs.
                                url = (String) map.get(JPushExtraKey.URL);
                            }

                            if (map.containsKey(JPushExtraKey.TITLE)) {
                                title = (String) map.get(JPushExtraKey.TITLE);
                            } else {
                                // When the JSON has no title, the localized default message title
                                // is used.
                                title = context.getString(R.string.web_title_message);
                            }

                            if (!TextUtils.isEmpty(url)) {

                                //url不是http开头时补全协议
                                if (!url.startsWith("http")) {
                                    url = "http://" + url;
                                }

                                Bundle bundle1 = new Bundle();
                                bundle1.putString("WEB_TITLE_STRING", title);
                                bundle1.putString("WEB_REQUEST_URL", url);
                                bundle1.putBoolean("WEB_FROM_JPUSH", true);

                                HashMap<String, String> headers = new HashMap<>();
                                // The access token goes only to white-listed addresses, as the session cookie.
                                if (SPManager.getInstance().getAccessToken() != null && Utilities.isMatchedWhiteList(url)) {
                                    // The token object is fetched again here; the condition above
                                    // has already checked that it is non-null.
                                    headers.put("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
                                    // Without a token or a whitelist match, the bundle carries no
                                    // WEB_HEADERS entry.
                                    bundle1.putSerializable("WEB_HEADERS", headers);
                                }
                                Utilities.startFragment(context, WebFragment.class, bundle1);


                            }

                        }
                    }
                }

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                LogManager.logD(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Defaults to false when the extra is missing.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                LogManager.logD(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                LogManager.logD(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            LogManager.logE(TAG, "----MyJPushBroadcastReceiver onReceive exception", e);
        }

    }

    // 拼接所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Builds one line per extra. The notification ID is read as an int and the connection flag
        // as a boolean, since getString does not return those types. The JSON extra is expanded to
        // one line per JSON key.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty JSON extra adds no line and is only logged.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    LogManager.logI(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        // Example: an extra of {"url":"a"} appends "key:cn.jpush.android.EXTRA,
                        // value: [url - a]".
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // When the JSON is invalid, lines already appended are kept and the remaining
                    // keys still run.
                    LogManager.logE(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }
}
