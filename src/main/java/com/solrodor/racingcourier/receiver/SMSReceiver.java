/*
 * Extracts a numeric verification code from each incoming SMS and broadcasts it with
 * GenericActivity.sendRefresh under NOTIFY_RECEIVE_SMS, with the code under SMS_CODE. The action
 * code given to the constructor picks the pattern: six digits for REQUEST_USER_ACTION, four for
 * REQUEST_ORDER_ACTION. The raw PDUs in the intent are first decoded into SmsMessage objects,
 * using the format extra on API 23 and later.
 */
package com.solrodor.racingcourier.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.solrodor.racingcourier.RootApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xcoding.commons.ui.GenericActivity;

public class SMSReceiver extends BroadcastReceiver {

    public static final String SMS_CODE = "SMS_CODE";
    public static final int REQUEST_USER_ACTION = 1;//验证码同于登录/注册验证
    public static final int REQUEST_ORDER_ACTION = 2;//验证码用于货物揽取验证
    public static final String RECEIVE_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    private int mActionCode = REQUEST_USER_ACTION;

    public SMSReceiver(int actionCode) {
        mActionCode = actionCode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(RECEIVE_ACTION)) {
            SmsMessage[] messages = getMessagesFromIntent(intent);
            // Each message is matched on its own, so several messages with codes produce several
            // broadcasts.
            for (SmsMessage message : messages) {//可能同时发来多条短信

                String smsContent = message.getMessageBody();
                smsContent = getSMScode(smsContent);
                // A message with no matching digit run yields "" and sends nothing.
                if (!TextUtils.isEmpty(smsContent)) {
                    Bundle bundle = new Bundle();
                    // The extracted code is matched a second time; it matches itself, so the value
                    // stays the same, e.g. "123456" in user mode stays "123456".
                    bundle.putString(SMS_CODE, getSMScode(smsContent));
                    GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_RECEIVE_SMS", bundle);
                }
            }
        }
    }

    private String getSMScode(String content) {
        if (content == null) {
            return "";
        }

        Pattern pattern;
        switch (mActionCode) {
            case REQUEST_USER_ACTION: {
                pattern = Pattern.compile("\\d{6}");//注册 验证码6位
                break;
            }
            case REQUEST_ORDER_ACTION: {
                pattern = Pattern.compile("\\d{4}");//揽件 验证码4位
                break;
            }
            default:
                // Any other action code returns "", so that receiver never broadcasts.
                return "";//匹配不到短信验证码，我们并没有智能提取
        }

        Matcher matcher = pattern.matcher(content);
        String code = "";
        // find() takes the first digit run of the required length anywhere in the text and is not
        // anchored. Example: in order mode, "code 123456" gives "1234".
        if (matcher.find()) {//可以在字符串的任意位置发现符合条件的部分
            code = matcher.group(0);//只取第一条，0代表的是完整的正则
        }
        return code;
    }

    //使用该方法来获取 SmsMessage 即短信对象,并获取短信中的内容
    private SmsMessage[] getMessagesFromIntent(Intent intent) {
        // The "pdus" extra is an array with one byte array per PDU.
        Object[] messages = (Object[]) intent.getExtras().get("pdus");

        //这个byte[]就是收到的短信内容
        byte[][] pdusObjs = new byte[messages.length][];
        for (int i = 0; i < messages.length; i++) {
            pdusObjs[i] = (byte[]) messages[i];
        }

        //将收到的短信内容转换成byte[][]
        byte[][] pdus = new byte[pdusObjs.length][];
        int pduCount = pdus.length;
        String format = null;
        // The format extra is read only on API 23 and later, matching the check in the loop below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            format = intent.getStringExtra("format");
        }

        SmsMessage[] msgs = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++) {
            pdus[i] = pdusObjs[i];
            // Below API 23, the one-argument createFromPdu is used; there format is still null and
            // is not needed.
            if (Build.VERSION.SDK_INT < 23) {
                msgs[i] = SmsMessage.createFromPdu(pdus[i]);
            } else {
                msgs[i] = SmsMessage.createFromPdu(pdus[i], format);
            }
        }
        return msgs;
    }
}
