/*
 * Stand-in for the Hyphenate customer-service SDK's CommonUtils (com.hyphenate.helpdesk.easeui.util):
 * the one-line digest of a message shown in a notification.
 */
package com.hyphenate.helpdesk.easeui.util;

import android.content.Context;

import com.hyphenate.chat.Message;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** A text message's digest is its text (the stand-in knows text messages only). */
    public static String getMessageDigest(Message message, Context context) {
        return message.getText() == null ? "" : message.getText();
    }
}
