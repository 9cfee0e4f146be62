package com.solrodor.racingcourier.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solrodor.racingcourier.MainActivity;

/**
 * Registered by MainActivity for its lifetime. When the screen comes back on or the user unlocks,
 * it starts the message service again through MainActivity, in case the system stopped it while
 * the screen was off; a service that still runs ignores the repeated start.
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {

    private final MainActivity mActivity;

    private ScreenBroadcastReceiver(MainActivity activity) {
        mActivity = activity;
    }

    public static ScreenBroadcastReceiver newInstance(MainActivity activity) {
        return new ScreenBroadcastReceiver(activity);
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mActivity.registerReceiver(this, filter);
    }

    public void unRegister() {
        mActivity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            mActivity.initializeMessageService();
        }
    }
}
