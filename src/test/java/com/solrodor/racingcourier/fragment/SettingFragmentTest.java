package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.row;
import static com.solrodor.racingcourier.host.AccountScreens.shows;
import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J35: the settings screen clears the cache (after confirming) and opens "about". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class SettingFragmentTest {

    @Test
    public void clearCacheAndAbout() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainAccount);
        Activity settings = row(host, (ListView) view(main, AccountFragment.class).findViewById(R.id.first_span), 4, 2);
        ListView list = (ListView) view(settings, SettingFragment.class).findViewById(R.id.setting_list);
        row(host, list, 0, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofSeconds(1));
        assertTrue(shows(host, "缓存已清除"));

        row(host, list, list.getAdapter().getCount() - 2, 2);
        assertTrue(shows(view(host.top(), AboutFragment.class), "V"));
    }
}
