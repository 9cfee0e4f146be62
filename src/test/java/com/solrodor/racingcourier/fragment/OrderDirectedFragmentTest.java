/*
 * Runs a courier on duty through declining a dispatch, adding orders by pickup code, taking one,
 * viewing it in the task list and cancelling it. Each step clicks a view, advances the shared
 * AppHost clock with run, and acts on the activity run returns. Dialogs are reached through
 * ShadowDialog.getLatestDialog, and their buttons are found by their label text. The backend's
 * request log, read through TripFlow.serverLog, confirms the server-side state changes.
 * TripFlow.quit runs after the test, whatever its outcome.
 */
package com.solrodor.racingcourier.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.solrodor.racingcourier.InTripDetailActivity;
import com.solrodor.racingcourier.MainActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.host.TripFlow;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class OrderDirectedFragmentTest {

    @After
    public void quit() {
        TripFlow.quit();
    }

    /** A dispatch declined; the order kept for pickup code 246810 is added (a repeated code refused, an unknown one's row deleted) and taken; the task list shows it; cancelled with a reason. */
    @Test
    public void declinedDispatchThenOrderTakenByItsPickupCodeAndCancelled() throws Exception {
        AppHost host = new AppHost();
        TripFlow.onDuty(host);
        // The activity on top three seconds after going on duty carries the dispatch offer's
        // decline button.
        host.run(Duration.ofSeconds(3)).findViewById(R.id.btnOdDecline).performClick();
        Activity main = host.run(Duration.ofSeconds(3));
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // The server log records each request with its resulting state, so the rejection must
        // appear there.
        assertTrue(TripFlow.serverLog().contains("REJECT -> REJECTED"));

        main.findViewById(R.id.ll_order_directed).performClick();
        Activity directed = host.run(Duration.ofSeconds(2));
        // Typing the code is enough to start the lookup; the two-second run lets the reply fill
        // the list.
        TripFlow.type(directed.findViewById(R.id.checkcode), "246810");
        host.run(Duration.ofSeconds(2));
        assertTrue(TripFlow.shows(directed, "钱女士"));
        // The same code a second time yields the repeat error after half a second instead of a
        // second row.
        TripFlow.type(directed.findViewById(R.id.checkcode), "246810");
        host.run(Duration.ofMillis(500));
        assertTrue(TripFlow.shows(directed, directed.getString(R.string.order_directed_repeat_error)));
        // An unknown code beside it gets a row with the server's notice; deleting that row leaves the order.
        TripFlow.type(directed.findViewById(R.id.checkcode), "999999");
        host.run(Duration.ofSeconds(2));
        assertTrue(TripFlow.shows(directed, "取件码无效或订单已被领取"));
        ListView orders = (ListView) directed.findViewById(R.id.lv_orders);
        // getView builds row 0 afresh from the adapter. Row 0 must be the 999999 row, since
        // deleting it leaves one row that still shows the order's contact.
        orders.getAdapter().getView(0, null, orders).findViewById(R.id.iv_del).performClick();
        // The confirm dialog's delete button is found by its label.
        TripFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), directed.getString(R.string.generic_dialog_del)).performClick();
        host.run(Duration.ofSeconds(1));
        // Exactly one row must remain, so the refused repeat added none.
        assertEquals(1, orders.getAdapter().getCount());
        assertTrue(TripFlow.shows(directed, "钱女士"));

        directed.findViewById(R.id.btn_confirm).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TripFlow.find(dialog, directed.getString(R.string.generic_dialog_confirm)).performClick();
        // Confirming the take opens the trip console within four seconds, showing the go-to-pickup
        // title.
        Activity trip = host.run(Duration.ofSeconds(4));
        assertTrue(String.valueOf(trip), trip instanceof InTripDetailActivity);
        assertTrue(TripFlow.shows(trip, trip.getString(R.string.title_gotopickup)));

        // The task list (the trip console's next-trip card) holds the new trip.
        trip.findViewById(R.id.next_trip).performClick();
        Activity tasks = host.run(Duration.ofSeconds(3));
        assertTrue(TripFlow.shows(tasks, "钱女士"));
        tasks.onBackPressed();
        // Back from the task list must return to the trip console, not to the main screen.
        assertTrue(host.run(Duration.ofSeconds(1)) instanceof InTripDetailActivity);

        // The trip-info dialog's cancel asks for a reason first.
        trip.findViewById(R.id.trip_info).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTiCancel).performClick();
        Activity cancel = host.run(Duration.ofSeconds(2));
        // Pressing next before a reason is chosen must only show the hint.
        cancel.findViewById(R.id.btn_next).performClick();
        host.run(Duration.ofMillis(500));
        assertTrue(TripFlow.shows(cancel, cancel.getString(R.string.error_hint_select_trip_cancel_reason)));
        ((ListView) cancel.findViewById(R.id.option_list)).getChildAt(0).findViewById(R.id.radio_btn).performClick();
        cancel.findViewById(R.id.btn_next).performClick();
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TripFlow.find(dialog, cancel.getString(R.string.generic_dialog_confirm)).performClick();
        // host.top() is the failure message, naming the activity actually on top.
        assertTrue(String.valueOf(host.top()), host.run(Duration.ofSeconds(4)) instanceof MainActivity);
        assertTrue(TripFlow.serverLog().contains("CANCEL -> CANCELED"));
    }
}
