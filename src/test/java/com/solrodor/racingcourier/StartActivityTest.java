/*
 * Covers what happens at launch. A courier whose account awaits audit is sent to the identity
 * capture screen. A launch that cannot reach a server gets a quit dialog, and confirming it leaves
 * no activity. An installed version older than the server's is offered an update, and declining it
 * leads on to sign-in. Each test sets up its state before launch and reads the outcome after
 * host.run.
 */
package com.solrodor.racingcourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.fragment.SignInFragment;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.EntryFlow;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.webank.mbank.ocr.ui.CaptureActivity;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The startup gate and the update offer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class StartActivityTest {

    @Test
    public void courierAwaitingAuditIsSentToIdentityVerification() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        // Signing in with this mobile number ends on CaptureActivity instead of the main screen.
        Activity shown = EntryFlow.signIn(host, "13800000004");
        assertTrue(String.valueOf(shown), shown instanceof CaptureActivity);
    }

    @Test
    public void deviceThatCannotInitializeGetsTheQuitDialog() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        host.locate(30.281, 120.165);
        // Binding to port 0 picks a free port. Closing the socket when the try block ends leaves
        // nothing listening there, so every request the app sends to that port fails.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("racingcourier.server.port", String.valueOf(free.getLocalPort()));
        }
        host.launch();
        host.run(Duration.ofSeconds(3));
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.generic_dialog_title), shadowOf(quit).getTitle());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A null top activity after confirming means no activity is left showing.
        assertNull(host.run(Duration.ofSeconds(1)));
    }

    @Test
    public void newerVersionOnTheServerIsOffered() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        // Lowering the installed versionName to 0.9 makes the server's version the newer one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
        host.launch();
        host.run(Duration.ofSeconds(3));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_new_version), shadowOf(offer).getTitle());
        // The negative button declines the update, and startup goes on to SignInFragment.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(EntryFlow.fragment(host.run(Duration.ofSeconds(2))) instanceof SignInFragment);
    }
}
