/*
 * Starts ScanPackageActivity for a result, giving it a trip taken from the local backend by its
 * directed code, then feeds it a decoded CODE_128 number through ScanHost. The first scan finishes
 * the activity with that number in TRACK_NUMBERS. A second launch with the same Intent and the
 * same number shows the repeated-number alert and leaves the count at zero.
 */
package com.solrodor.racingcourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.host.ScanHost;
import com.solrodor.racingcourier.json.wrapper.BOrderDirectedResponseWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.loader.OrderDirectedLoader;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class ScanPackageActivityTest {

    /**
     * The pick-up scan: the courier takes the seeded request by its directed code and scans its one
     * package at pick-up; the screen hands the number back. Scanning the same number again on the
     * next pick-up scan is refused.
     */
    @Test
    public void scannedPackageBarcodeIsAddedAndTheSameNumberTwiceIsRefused() throws Exception {
        AppHost host = new AppHost();
        LocalBackend.reset();
        Activity main = ScanHost.signIn(host);
        // The order is taken directly through OrderDirectedLoader, not through screens. Its first
        // trip and its constants make up the BTripWrapper that the activity receives as
        // BUNDLE_TRIP_WRAPPER.
        BOrderDirectedResponseWrapper taken = LocalBackend.load(new OrderDirectedLoader(main, Collections.singletonList("135790")));
        // as ScanDeliveryFragment's scan row starts it (pick-up mode)
        Intent intent = new Intent(main, ScanPackageActivity.class).putExtra("BUNDLE_TRIP_WRAPPER", new BTripWrapper(taken.trips.get(0), taken.constants));

        // The request code is 0. The result is read later from the scan activity's shadow once it
        // finishes.
        main.startActivityForResult(intent, 0);
        Activity scan = host.run(Duration.ofSeconds(1));
        ScanHost.surface(scan);
        assertEquals("0", ((TextView) scan.findViewById(R.id.current_count)).getText().toString());
        ScanHost.show(scan, BarcodeFormat.CODE_128, "SF1234567890123");
        host.run(Duration.ofSeconds(1));
        assertTrue(scan.isFinishing());
        // TRACK_NUMBERS holds a serializable list containing only the scanned number.
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(Collections.singletonList("SF1234567890123"), (List<?>) result.getSerializableExtra("TRACK_NUMBERS"));

        // The same Intent is reused, so the second screen gets the same trip, and scanning the
        // same number again brings up the refusal.
        main.startActivityForResult(intent, 0);
        scan = host.run(Duration.ofSeconds(1));
        ScanHost.surface(scan);
        ScanHost.show(scan, BarcodeFormat.CODE_128, "SF1234567890123");
        host.run(Duration.ofSeconds(1));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scan.getString(R.string.text_hint_track_number_repeated), shadowOf(refused).getMessage().toString());
        // The count stays at 0, so the refused number was not added.
        assertEquals("0", ((TextView) scan.findViewById(R.id.current_count)).getText().toString());
    }
}
