/*
 * Signs in two numbers whose audit state comes from the server's seed and checks which fragment
 * the app shows. "13800000002" lands on AuditSuccessFragment, where picking the first city and
 * pressing next must lead to ShareWebFragment. "13800000003" lands on AuditFailedFragment.
 */
package com.solrodor.racingcourier.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.EntryFlow;
import com.solrodor.racingcourier.host.HostContextImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An audited courier without city picks one and reaches the invitation page; a refused one sees the notice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class AuditScreensTest {

    @Test
    public void auditedCourierPicksCityAndReachesInvitationPage() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        Activity audit = EntryFlow.signIn(host, "13800000002");
        // The Activity's string form is the failure message, so a wrong landing screen is named in
        // the report.
        assertTrue(String.valueOf(audit), EntryFlow.fragment(audit) instanceof AuditSuccessFragment);
        GridView cities = (GridView) audit.findViewById(R.id.grid_view);
        // The first city's cell is built through the adapter and clicked at position 0 with id 0,
        // which the next button needs as a selection.
        cities.performItemClick(cities.getAdapter().getView(0, null, cities), 0, 0);
        audit.findViewById(R.id.next).performClick();
        // Three seconds let the chosen city be sent and the invitation page open; the Activity
        // returned must hold ShareWebFragment.
        Activity invitation = host.run(Duration.ofSeconds(3));
        assertTrue(String.valueOf(invitation), EntryFlow.fragment(invitation) instanceof ShareWebFragment);
    }

    @Test
    public void refusedCourierSeesTheAuditFailedPage() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        assertTrue(EntryFlow.fragment(EntryFlow.signIn(host, "13800000003")) instanceof AuditFailedFragment);
    }
}
