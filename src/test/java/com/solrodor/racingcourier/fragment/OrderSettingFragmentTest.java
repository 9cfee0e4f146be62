/*
 * Checks that dispatch settings survive a reopen, that a target site picked via city and search
 * turns directional dispatch on, and that a failed change leaves both switches as shown. Each
 * visit opens the settings through the helper, which clicks the main screen entry and returns the
 * OrderSettingFragment view. City and site are picked in fragments reached from that screen,
 * looked up with AccountScreens.view. The last part stops the backend process, then calls
 * LocalBackend.reset, which the other tests also call before they begin.
 */
package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.row;
import static com.solrodor.racingcourier.host.AccountScreens.shows;
import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dispatch settings and the target site for directional dispatch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class OrderSettingFragmentTest {

    @Test
    public void settingsAreKeptAndAFailedChangeRestoresWhatTheScreenShowed() throws Exception {
        AppHost host = new AppHost();
        Activity main = AccountScreens.signedIn(host);
        View screen = open(host, main);
        SwitchButton timeout = (SwitchButton) screen.findViewById(R.id.timeout_switch);
        // The timeout switch starts off; one click turns it on and sends the change.
        assertFalse(timeout.isChecked());
        timeout.performClick();
        host.run(Duration.ofSeconds(2));
        // Finishing the top activity closes the settings so the next open reads them again.
        host.top().finish();
        host.run(Duration.ofSeconds(1));

        // Reopened, the screen shows what the server holds.
        screen = open(host, main);
        timeout = (SwitchButton) screen.findViewById(R.id.timeout_switch);
        assertTrue(timeout.isChecked());
        // The incidentally layout is hidden at this point.
        assertEquals(View.GONE, screen.findViewById(R.id.incidentally_setting_layout).getVisibility());

        // The located city (the city picker offers it too), then a site found in it, becomes
        // the target; directional dispatch turns on.
        screen.findViewById(R.id.address_setting_layout).performClick();
        View picker = view(host.run(Duration.ofSeconds(2)), IncidentallyTargetPickerFragment.class);
        // The picker names the located city before any city is chosen.
        assertEquals("杭州", ((TextView) picker.findViewById(R.id.current_city)).getText().toString());
        picker.findViewById(R.id.current_city).performClick();
        View cities = view(host.run(Duration.ofSeconds(2)), CityPickerFragment.class);
        ListView all = (ListView) cities.findViewById(R.id.listview_all_city);
        // Adapter position 0 of the all-cities list is the located-city entry, built here as a
        // TextView.
        TextView located = (TextView) all.getAdapter().getView(0, null, all);
        assertEquals("当前定位城市：杭州", located.getText().toString());
        located.performClick();
        host.run(Duration.ofSeconds(2));
        ((EditText) picker.findViewById(R.id.search_key)).setText("东站");
        host.run(Duration.ofSeconds(2));
        // Choosing a search result sets the target site, which the settings screen then shows and
        // which turns the directional switch on.
        row(host, (ListView) picker.findViewById(R.id.search_result), 0, 4);
        assertTrue(shows(screen, "杭州东站"));
        SwitchButton directional = (SwitchButton) screen.findViewById(R.id.incidentally_order_switch);
        assertTrue(directional.isChecked());

        // With the server unreachable, a failed change puts back both switches as shown.
        new ProcessBuilder("bash", "-c", "kill $(cat target/backend/server.pid)").start().waitFor();
        timeout.performClick();
        host.run(Duration.ofSeconds(3));
        // With the server gone, the timeout click's change fails, and the switch must be back at
        // its shown state, checked.
        assertTrue(timeout.isChecked());
        assertTrue(directional.isChecked());
        LocalBackend.reset();
    }

    /**
     * Clicks the dispatch-setting entry, waits two seconds and returns the settings fragment's
     * view from the activity then on top.
     */
    private static View open(AppHost host, Activity main) throws Exception {
        main.findViewById(R.id.order_dispatch_setting).performClick();
        return view(host.run(Duration.ofSeconds(2)), OrderSettingFragment.class);
    }
}
