/*
 * Stand-in for the Hyphenate customer-service SDK's UIProvider (com.hyphenate.helpdesk.easeui): the
 * hooks of the SDK's chat screens (avatar and nick provider, notifier). The stand-in has no chat
 * screens of its own, so none of them is ever in front.
 */
package com.hyphenate.helpdesk.easeui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.Message;

public class UIProvider {
    private static final UIProvider INSTANCE = new UIProvider();

    private final Notifier notifier = new Notifier();
    private volatile UserProfileProvider userProfileProvider;

    private UIProvider() {
    }

    public static UIProvider getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        notifier.init(context.getApplicationContext());
    }

    public void setUserProfileProvider(UserProfileProvider provider) {
        userProfileProvider = provider;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public boolean hasForegroundActivies() {
        return false;
    }

    /** Sets the nick and avatar shown beside a message. */
    public interface UserProfileProvider {
        void setNickAndAvatar(Context context, Message message, ImageView userAvatarView, TextView usernickView);
    }
}
