/*
 * Covers two ways a courier ends up on SignInFragment: logging out through the account settings
 * list and its confirm dialog, which must also clear the stored access token, and being forced out
 * after the same number signs in elsewhere, announced by a toast. Each test starts from a fresh
 * install, restores the server's seed with LocalBackend.reset and gives the host a location before
 * signing in.
 */
package com.solrodor.racingcourier.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.solrodor.racingcourier.MainActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.EntryFlow;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.manager.SPManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log out from the account settings, and the forced logout when the account signs in elsewhere. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class AccountSettingFragmentTest {

    @Test
    public void courierLogsOutFromAccountSettings() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        // reset calls start first, which writes the backend's settings into the system properties
        // again, so the app targets this server even if an earlier test pointed it elsewhere.
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        Activity main = EntryFlow.signIn(host, "13800000001");
        main.findViewById(R.id.rbMainAccount).performClick();
        host.run(Duration.ofSeconds(1));
        // Row 0 of the account tab's first_span list opens the settings screen, and the Activity
        // that host.run returns must hold AccountSettingFragment.
        click((ListView) main.findViewById(R.id.first_span), 0);
        Activity settings = host.run(Duration.ofSeconds(1));
        assertTrue(EntryFlow.fragment(settings) instanceof AccountSettingFragment);
        // Row 0 of second_span asks for confirmation through an AlertDialog; only its positive
        // button goes on with the logout.
        click((ListView) settings.findViewById(R.id.second_span), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(EntryFlow.fragment(host.run(Duration.ofSeconds(3))) instanceof SignInFragment);
        assertNull(SPManager.getInstance().getAccessToken());
    }

    @Test
    public void signInOnAnotherPhoneLogsThisOneOut() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        Activity main = EntryFlow.signIn(host, "13800000001");
        assertTrue(main instanceof MainActivity);
        // The same number signs in outside this host first; only the work-status tap after it
        // makes the app contact the server again, and the app must then land on SignInFragment and
        // show the toast.
        EntryFlow.signInElsewhere("13800000001");
        main.findViewById(R.id.work_status_switch).performClick();
        assertTrue(EntryFlow.fragment(host.run(Duration.ofSeconds(3))) instanceof SignInFragment);
        assertEquals("您的账号已在其他设备登录", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The row view is built through the adapter and passed to performItemClick with the position
     * as its id, so the list's item listener runs without the ListView having been laid out.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
