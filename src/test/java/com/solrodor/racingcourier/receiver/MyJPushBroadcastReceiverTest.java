/*
 * Drives the app's push receiver by broadcasting notification-opened intents after a real sign-in
 * on a fresh install, then reads which screen comes to the front. The JSON in the extra decides
 * the outcome: no url keeps the main screen, the app's own service URL opens a WebFragment titled
 * from the extra with the token header set, and a foreign address opens a WebFragment without it.
 * token digs the header out of the fragment's arguments, and open builds the broadcast.
 */
package com.solrodor.racingcourier.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.fragment.WebFragment;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.EntryFlow;
import com.solrodor.racingcourier.host.HostContextImpl;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A signed-in courier taps a push notification and sees its page; one without a link opens nothing, and
 * only a white-listed page gets the access token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class MyJPushBroadcastReceiverTest {

    @Test
    public void openedNotificationShowsItsPage() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        Activity main = EntryFlow.signIn(host, "13800000001");

        open("{\"title\":\"通知\"}");
        // With no url in the extra nothing is started, so after a second the main screen is still
        // in front.
        assertEquals(main, host.run(Duration.ofSeconds(1)));

        open("{\"url\":\"" + AppConfig.ServiceConfig.getServicePath("/greeter/driver/profile") + "\",\"title\":\"系统通知\"}");
        Activity page = host.run(Duration.ofSeconds(1));
        // The activity's string goes into the failure message, showing which screen came up
        // instead.
        assertTrue(String.valueOf(page), EntryFlow.fragment(page) instanceof WebFragment);
        assertEquals("系统通知", ((AppCompatActivity) page).getSupportActionBar().getTitle().toString());
        // The URL is built from AppConfig's own service path, so the page counts as white-listed
        // and gets the header.
        assertNotNull(token(page));

        // An address off the white list, here without a scheme, opens without the access token.
        open("{\"url\":\"example.org/notice\"}");
        Activity foreign = host.run(Duration.ofSeconds(1));
        assertTrue(String.valueOf(foreign), EntryFlow.fragment(foreign) instanceof WebFragment);
        assertNull(token(foreign));
    }

    @SuppressWarnings("unchecked")
    private static String token(Activity page) {
        // The headers travel as a serializable map under WEB_HEADERS, and when the page got no map
        // at all this returns null instead of failing.
        Map<String, String> headers = (Map<String, String>) EntryFlow.fragment(page).getArguments().getSerializable("WEB_HEADERS");
        return headers == null ? null : headers.get("PushEnvelope-Device-Token");
    }

    private static void open(String extra) {
        // setPackage limits the broadcast to receivers in the app's own package, and the JSON goes
        // in the extra that the receiver reads.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("cn.jpush.android.EXTRA", extra));
    }
}
