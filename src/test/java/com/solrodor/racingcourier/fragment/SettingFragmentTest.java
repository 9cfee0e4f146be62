/*
 * Covers the settings screen reached from the account tab. The first test writes a file under the
 * cache directory, confirms the clear-cache dialog, and checks both the toast and the file's
 * removal. It then opens the about screen from the second-to-last settings row. The second test
 * turns on debug mode with three long presses on the account list. This adds debug rows to
 * settings, and the virtual-position row is used to set coordinates.
 */
package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.row;
import static com.solrodor.racingcourier.host.AccountScreens.shows;
import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen clears the cache folder (after confirming), opens "about" and, in debug mode, the virtual position. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class SettingFragmentTest {

    @Test
    public void clearCacheAndAbout() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainAccount);
        // Account list position 4 opens the settings.
        Activity settings = row(host, (ListView) view(main, AccountFragment.class).findViewById(R.id.first_span), 4, 2);
        ListView list = (ListView) view(settings, SettingFragment.class).findViewById(R.id.setting_list);
        // A 16-byte file under the cache directory's volley folder gives the clear a file to
        // remove.
        File cached = new File(settings.getCacheDir(), "volley/0123");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[16]);
        // Settings row 0 is clear cache; it opens a confirmation dialog instead of clearing at
        // once.
        row(host, list, 0, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofSeconds(1));
        assertTrue(shows(host, "缓存已清除"));
        // The file itself must be gone, not only the toast shown.
        assertFalse(cached.exists());

        // The second-to-last row opens about, whose version text must contain "V".
        row(host, list, list.getAdapter().getCount() - 2, 2);
        assertTrue(shows(view(host.top(), AboutFragment.class), "V"));
    }

    @Test
    public void debugModeOffersTheVirtualPosition() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainAccount);
        ListView account = (ListView) view(main, AccountFragment.class).findViewById(R.id.first_span);
        // The listener is called directly three times on position 4 with a null view, so it must
        // not need the view.
        for (int i = 0; i < 3; i++) {
            account.getOnItemLongClickListener().onItemLongClick(account, null, 4, 4);
        }
        Activity settings = row(host, account, 4, 2);
        // Debug rows: clear cache, switch server, virtual position.
        Activity gps = row(host, (ListView) view(settings, SettingFragment.class).findViewById(R.id.setting_list), 2, 2);
        View screen = view(gps, VirtualGPSFragment.class);
        ((EditText) screen.findViewById(R.id.et_longtitude)).setText("120.165");
        ((EditText) screen.findViewById(R.id.et_latitude)).setText("30.281");
        screen.findViewById(R.id.btn_ok).performClick();
        // The confirmation appears right after the click, with no run.
        assertTrue(shows(screen, "虚拟定位已开启"));
    }
}
