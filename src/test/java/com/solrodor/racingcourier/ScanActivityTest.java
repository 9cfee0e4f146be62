/*
 * Follows the scan flow from the main screen's scan button into ScanActivity, feeding decoded QR
 * contents through ScanHost instead of camera frames. Text that is not a page URL leaves the
 * scanner open with an error toast. A URL on the backend's host finishes the scanner and opens a
 * web screen whose WebView has loaded exactly that URL.
 */
package com.solrodor.racingcourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.fragment.WebFragment;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.host.ScanHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class ScanActivityTest {

    /** The main screen's scan button, a QR that is no page (refused), then a page's QR. */
    @Test
    public void scannedQrOfAWhitelistedPageOpensThePage() throws Exception {
        AppHost host = new AppHost();
        LocalBackend.reset();
        // signIn returns the main activity. Clicking scan on it starts ScanActivity, which the
        // following host.run returns as the top activity.
        ScanHost.signIn(host).findViewById(R.id.scan).performClick();
        Activity scan = host.run(Duration.ofSeconds(1));
        assertTrue(String.valueOf(scan), scan instanceof ScanActivity);
        // The scanner's surface is set up before any decoded result is delivered.
        ScanHost.surface(scan);

        ScanHost.show(scan, BarcodeFormat.QR_CODE, "A1B2C3");
        // the scanner asks for its next frame 3 s after a result
        host.run(Duration.ofMillis(3500));
        assertEquals(scan.getString(R.string.text_scan_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof ScanActivity);

        // The whitelist names the backend's host; the app's whitelist match takes no port.
        String page = "http://" + System.getProperty("racingcourier.server.host") + "/requests/r0000000-0000-4000-8000-000000000001/pay";
        ScanHost.show(scan, BarcodeFormat.QR_CODE, page);
        Activity web = host.run(Duration.ofSeconds(3));
        assertTrue(scan.isFinishing());
        // The web screen holds a WebFragment as its first fragment. Its private WebView is read to
        // find the URL it actually loaded.
        WebFragment fragment = (WebFragment) ((FragmentBaseActivity) web).getSupportFragmentManager().getFragments().get(0);
        WebView view = ReflectionHelpers.getField(fragment, "mWebController");
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }
}
