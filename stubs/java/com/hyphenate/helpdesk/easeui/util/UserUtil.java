/*
 * Stand-in for the Hyphenate customer-service SDK's UserUtil (com.hyphenate.helpdesk.easeui.util):
 * shows the agent's nick beside a received message (its "weichat" agent block, else the sender);
 * the avatar view keeps what it shows.
 */
package com.hyphenate.helpdesk.easeui.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.Message;

import org.json.JSONException;

public final class UserUtil {
    private UserUtil() {
    }

    public static void setAgentNickAndAvatar(Context context, Message message, ImageView userAvatarView,
                                             TextView usernickView) {
        if (usernickView == null) {
            return;
        }
        String nick = null;
        try {
            nick = message.getJSONObjectAttribute("weichat").getJSONObject("agent").optString("userNickname");
        } catch (JSONException noAgent) {
            // no agent block: the sender's name is shown
        }
        usernickView.setText(TextUtils.isEmpty(nick) ? message.getFrom() : nick);
    }
}
