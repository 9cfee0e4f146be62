/*
 * Checks the signed-in main screen against the local backend under Robolectric. It covers the
 * map's own-location data, the announcement panel, tab switching, the refusal to go on duty
 * without a location fix, and the dialog and error state when both location providers are off.
 * Each test starts from EntryFlow.freshInstall and moves simulated time forward with host.run, so
 * assertions read state only after the matching delays have passed.
 */
package com.solrodor.racingcourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.kyleduo.switchbutton.SwitchButton;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.EntryFlow;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.service.LocationService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The tabs, the home map, the announcement panel, going on duty's missing-fix check, the location error and no-fix state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class MainActivityTest {

    @Test
    public void hubShowsMyLocationAndTheAnnouncementAndSwitchesTabs() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        Activity main = EntryFlow.signIn(host, "13800000001");
        host.run(Duration.ofSeconds(2));

        // BaiduMap keeps the location it was last given in a private field. Reading that field by
        // reflection checks what the activity passed to the map.
        Field data = BaiduMap.class.getDeclaredField("locationData");
        data.setAccessible(true);
        MyLocationData me = (MyLocationData) data.get(((MapView) main.findViewById(R.id.viewLocationBaiduMap)).getMap());
        // A tolerance of 0.02 degrees lets the map's position differ slightly from the one set by
        // locate.
        assertEquals(30.281, me.latitude, 0.02);
        assertEquals(120.165, me.longitude, 0.02);

        // The WebView renders nothing here: it reports the announcement it was given as loaded, as a device's would.
        WebView announcement = (WebView) main.findViewById(R.id.message_webview);
        // onPageFinished is called by hand with the base URL of the last data load. This sets off
        // the activity's handling of a loaded page, and only after that does the panel reach
        // ANCHORED.
        shadowOf(announcement).getWebViewClient().onPageFinished(announcement, shadowOf(announcement).getLastLoadDataWithBaseURL().baseUrl);
        host.run(Duration.ofSeconds(1));
        assertEquals(SlidingUpPanelLayout.PanelState.ANCHORED, ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState());
        assertEquals("<p>欢迎加入，开工前请检查车辆与头盔。</p>", shadowOf(announcement).getLastLoadDataWithBaseURL().data);

        // The scan button shows on the account tab alone.
        assertEquals(View.GONE, main.findViewById(R.id.scan).getVisibility());
        ViewPager tabs = (ViewPager) main.findViewById(R.id.tabMainIndex);
        // Each click is followed by host.run, so the pager change is processed before
        // getCurrentItem is read. The page indices are zero-based, so ratings is page 2 and
        // account is page 3.
        main.findViewById(R.id.rbMainRatings).performClick();
        host.run(Duration.ofSeconds(1));
        assertEquals(2, tabs.getCurrentItem());
        main.findViewById(R.id.rbMainAccount).performClick();
        host.run(Duration.ofSeconds(1));
        assertEquals(3, tabs.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.scan).getVisibility());
    }

    @Test
    public void goingOnDutyWithoutGpsFixIsRefused() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        LocalBackend.reset();
        // Location is on but the receiver has no fix yet (nor one left from an earlier test).
        Field last = LocationService.class.getDeclaredField("CURRENT_LAST_LOCATION");
        last.setAccessible(true);
        last.set(null, null);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity main = EntryFlow.signIn(host, "13800000001");
        SwitchButton duty = (SwitchButton) main.findViewById(R.id.work_status_switch);
        duty.performClick();
        host.run(Duration.ofSeconds(1));
        assertTrue(EntryFlow.shows(main, R.string.error_message_nogps));
        // The switch is still unchecked after the click, so the refusal does not leave the courier
        // on duty.
        assertFalse(duty.isChecked());
    }

    @Test
    public void theDeviceGivingNoFixShowsTheLocationDialogThenTheGpsState() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        Activity main = AccountScreens.signedIn(host);
        ShadowLocationManager device = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        // With GPS and network both disabled, the device can give no fix at all.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // After 3 s the latest dialog must already be showing the invalid-location message.
        host.run(Duration.ofSeconds(3));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.generic_dialog_msg_gps_invalid),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // MessageService checks every 5 s for a fix within 20 s.
        host.run(Duration.ofSeconds(23));
        assertTrue(EntryFlow.shows(main, R.string.main_state_error_gps));
    }
}
