/*
 * Opens the hidden environment switch from the sign-in screen with seven touches, confirms the
 * permission prompt, checks the dialog's text contrast, then saves a custom server and waits for
 * the app to restart. Each host.run call lets the app's queued work run for the given time and
 * returns the screen in front, and the dialogs are looked up only after the runs that follow the
 * touches and the permission click. An empty host is tried first and refused with a toast before
 * the valid server is entered.
 */
package com.solrodor.racingcourier.view;

import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.fragment.SignInFragment;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.manager.SPManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** 7 touches on the sign-in screen's top-left corner → custom server saved → app restarts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class SwitchEnvDialogTest {

    @Test
    public void customServerIsSavedAndTheAppRestarts() throws Exception {
        AppHost host = new AppHost();
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        host.launch();
        Activity signIn = host.run(Duration.ofSeconds(2));
        View content = view(signIn, SignInFragment.class);
        // Only ACTION_DOWN events at (5, 5), near the top-left corner, are sent, back to back,
        // each stamped with the current uptime.
        for (int i = 0; i < 7; i++) {
            long now = SystemClock.uptimeMillis();
            content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        }
        host.run(Duration.ofSeconds(1));
        // The release environment asks for permission first.
        DialogFragment permission = (DialogFragment) ((FragmentActivity) signIn).getSupportFragmentManager().findFragmentByTag("SwitchEnvPermissionDialog");
        ((AlertDialog) permission.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofSeconds(1));
        DialogFragment switchEnv = (DialogFragment) ((FragmentActivity) signIn).getSupportFragmentManager().findFragmentByTag("SwitchEnvDialog");
        View dialog = switchEnv.getView();
        ListView envs = (ListView) dialog.findViewById(R.id.lv_data);
        // The title and the rows read on the dialog's ground (the dark theme the dialog picks).
        TypedValue ground = new TypedValue();
        // With resolveRefs true, resolveAttribute follows references, so ground.data holds the
        // final colour of the dialog theme's background.
        switchEnv.getDialog().getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, ground, true);
        // Row 0 is built fresh from the adapter with no recycled view, which is enough to read the
        // colour a row's text gets.
        TextView row = (TextView) envs.getAdapter().getView(0, null, envs).findViewById(R.id.tv_content);
        for (TextView text : new TextView[]{(TextView) dialog.findViewById(R.id.tv_title), row}) {
            // Luminance runs from 0 to 1, so a gap above 0.5 means light text on a dark ground or
            // the reverse, and text close to its background fails.
            assertTrue(Math.abs(Color.luminance(text.getCurrentTextColor()) - Color.luminance(ground.data)) > 0.5);
        }
        for (int i = 0; i < envs.getAdapter().getCount(); i++) {
            View env = envs.getAdapter().getView(i, null, envs);
            // Each row is built afresh and the one reading 自定义 is clicked, which brings up the
            // custom-server block asserted next.
            if ("自定义".contentEquals(((TextView) env.findViewById(R.id.tv_content)).getText())) {
                env.performClick();
            }
        }
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_custom).getVisibility());

        // Wrong input: no host.
        ((EditText) dialog.findViewById(R.id.et_host)).setText("");
        // With the host left empty, confirming shows the toast asking for a complete server
        // address and port.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请填写完整的服务器地址和端口", ShadowToast.getTextOfLatestToast());

        String server = System.getProperty("racingcourier.server.host");
        // The custom server is written as host:port from the test run's server properties, the
        // same form getCustomServerHost returns below.
        String custom = server + ":" + System.getProperty("racingcourier.server.port");
        ((EditText) dialog.findViewById(R.id.et_host)).setText(custom);
        ((EditText) dialog.findViewById(R.id.et_mqtt)).setText(server);
        ((EditText) dialog.findViewById(R.id.et_mqtt_port)).setText(System.getProperty("racingcourier.mqtt.port"));
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Four seconds gives the app time to save and restart, and the screen in front afterwards
        // is checked below.
        Activity restarted = host.run(Duration.ofSeconds(4));
        // Sign 5 is the custom server, the same reading SPManager gives in its own test.
        assertEquals(5, SPManager.getInstance().getServerSignAutoMatch());
        assertEquals(custom, SPManager.getInstance().getCustomServerHost());
        // A different activity instance holding the sign-in fragment shows the app really
        // restarted rather than staying on the old screen.
        assertTrue(restarted != signIn && view(restarted, SignInFragment.class) != null);
    }
}
