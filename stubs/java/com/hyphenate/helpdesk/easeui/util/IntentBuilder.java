/*
 * Stand-in for the Hyphenate customer-service SDK's IntentBuilder (com.hyphenate.helpdesk.easeui.util):
 * builds the Intent that opens a chat screen, the target class given (the stand-in has no chat screen
 * of its own), with the service IM number under "extra_service_im_number".
 */
package com.hyphenate.helpdesk.easeui.util;

import android.content.Context;
import android.content.Intent;

public class IntentBuilder {
    private final Context context;
    private Class<?> targetClass;
    private String serviceIMNumber;
    private boolean showUserNick;

    public IntentBuilder(Context context) {
        this.context = context;
    }

    public IntentBuilder setTargetClass(Class<?> targetClass) {
        this.targetClass = targetClass;
        return this;
    }

    public IntentBuilder setServiceIMNumber(String serviceIMNumber) {
        this.serviceIMNumber = serviceIMNumber;
        return this;
    }

    public IntentBuilder setShowUserNick(boolean showUserNick) {
        this.showUserNick = showUserNick;
        return this;
    }

    public Intent build() {
        Intent intent = targetClass == null ? new Intent() : new Intent(context, targetClass);
        intent.putExtra("extra_service_im_number", serviceIMNumber);
        intent.putExtra("extra_show_nick", showUserNick);
        return intent;
    }
}
