/*
 * Runs whole trips through the app against the local backend, from going on duty to the rating.
 * Simulated time moves forward with host.run, and customer-side actions go through
 * TripFlow.customer. The first test walks through dispatch, the pick-up scan, navigation, the
 * drop-off scan, payment, SMS code entry and rating, checking screen titles, the server's trip
 * events and the server log. The second has the customer cancel an accepted trip and checks the
 * notification dialog and the notification count. TripFlow.quit runs after each test.
 */
package com.solrodor.racingcourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.host.TripFlow;
import com.solrodor.racingcourier.manager.StoreDataManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class TripFlowTest {

    @After
    public void quit() {
        TripFlow.quit();
    }

    /** The seeded request from its dispatch through pick-up, navigation, hand-over and payment to the rating. */
    @Test
    public void dispatchedOrderIsAcceptedCarriedPaidDeliveredAndRated() throws Exception {
        AppHost host = new AppHost();
        TripFlow.onDuty(host);
        Activity dispatch = host.run(Duration.ofSeconds(3));
        assertTrue(String.valueOf(dispatch), dispatch instanceof OrderDispatchActivity);
        assertTrue(((TextView) dispatch.findViewById(R.id.tvOdSrcAddress)).getText().toString().endsWith("武林路100号花店"));
        // Sliding the bar accepts the dispatched order, and InTripDetailActivity follows within 4
        // s.
        TripFlow.slide(dispatch.findViewById(R.id.slideBar));

        Activity trip = host.run(Duration.ofSeconds(4));
        assertTrue(String.valueOf(trip), trip instanceof InTripDetailActivity);
        assertEquals(trip.getString(R.string.title_gotopickup), ((TextView) trip.findViewById(R.id.tv_title)).getText().toString());
        // The courier moves: the next trip event carries the new position (BD-09).
        host.locate(30.290, 120.170);
        host.run(Duration.ofSeconds(2));
        TripFlow.slide(trip.findViewById(R.id.slideBar));
        host.run(Duration.ofSeconds(2));
        assertEquals(trip.getString(R.string.title_arrivepickup), ((TextView) trip.findViewById(R.id.tv_title)).getText().toString());
        // The trip is fetched back from the server by the uuid of the current stored trip. The
        // last of its events must be the arrival just reported.
        JsonArray events = new JsonParser().parse(AccountScreens.page(AppConfig.ServiceConfig.getParameterizedServicePath("/trips/%1$s",
                StoreDataManager.getInstance().getCurrentTrip().trip.uuid))).getAsJsonObject().getAsJsonObject("trip").getAsJsonArray("events");
        JsonObject arrived = events.get(events.size() - 1).getAsJsonObject();
        assertEquals("ARRIVE_PICK_UP", arrived.get("type").getAsString());
        // The expected latitude is not the 30.290 given to locate, so the position is converted
        // before it reaches the server. The allowed error is 0.003.
        assertEquals(30.2935, arrived.getAsJsonObject("detail").getAsJsonObject("coordinate").get("latitude").getAsDouble(), 0.003);
        TripFlow.slide(trip.findViewById(R.id.slideBar));

        Activity delivery = host.run(Duration.ofSeconds(2));
        ((ListView) delivery.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.scan).performClick();
        // The first row's scan button has opened ScanPackageActivity. onDecodedResult is called on
        // it directly in place of a camera decode.
        Activity scan = host.run(Duration.ofSeconds(2));
        ((ScanPackageActivity) scan).onDecodedResult(new String[]{"SF1000000001"});
        host.run(Duration.ofSeconds(1));
        delivery.findViewById(R.id.btn_commit).performClick();
        // Committing the delivery returns to the same trip activity, which is now heading for
        // drop-off.
        assertEquals(trip, host.run(Duration.ofSeconds(3)));
        assertEquals(trip.getString(R.string.title_gotodropoff), ((TextView) trip.findViewById(R.id.tv_title)).getText().toString());
        // Navigation, past its storage check, hands over to the Baidu Map app, which this device lacks.
        trip.findViewById(R.id.btnItdNavi).performClick();
        host.run(Duration.ofMillis(500));
        // Navigation finishes its initialization before it finds no map app, so the error appears
        // after a successful init.
        assertTrue(BaiduNaviManager.isNaviInited());
        assertTrue(TripFlow.shows(trip, trip.getString(R.string.error_message_no_navi)));

        TripFlow.slide(trip.findViewById(R.id.slideBar));
        host.run(Duration.ofSeconds(2));
        assertEquals(trip.getString(R.string.title_arrivedropoff), ((TextView) trip.findViewById(R.id.tv_title)).getText().toString());
        // The number scanned at pick-up is now the first package's tracking number in the stored
        // trip.
        assertEquals("SF1000000001", StoreDataManager.getInstance().getCurrentTrip().trip.request.packages.get(0).tracking_number);
        TripFlow.slide(trip.findViewById(R.id.slideBar));
        scan = host.run(Duration.ofSeconds(2));
        ((ScanPackageActivity) scan).onDecodedResult(new String[]{"SF1000000001"});
        Activity pay = host.run(Duration.ofSeconds(2));
        // qrText reads the QR image on the pay screen. Its text must end in the seeded request's
        // pay path.
        String payPage = TripFlow.qrText((ImageView) pay.findViewById(R.id.qr_code));
        assertTrue(payPage, payPage.endsWith("/requests/r0000000-0000-4000-8000-000000000001/pay"));
        // The customer pays through that page, which moves the app on to the drop-off code screen.
        TripFlow.customer(payPage, "pay");

        Activity dropOff = host.run(Duration.ofSeconds(3));
        // Only the first three digits of the SMS code are typed, so pressing next must report an
        // incomplete code.
        TripFlow.type(dropOff.findViewById(R.id.code_editor), LocalBackend.smsCode("13900000003").substring(0, 3));
        dropOff.findViewById(R.id.btn_next).performClick();
        host.run(Duration.ofMillis(500));
        assertTrue(TripFlow.shows(dropOff, dropOff.getString(R.string.error_verify_code_incomplete)));
        ((ListView) dropOff.findViewById(R.id.option_list)).getChildAt(0).findViewById(R.id.radio_btn).performClick();
        // The code comes by SMS and fills the boxes.
        TripFlow.sms("10690000", "收件验证码" + LocalBackend.smsCode("13900000003") + "，请交给快递员");
        host.run(Duration.ofMillis(500));
        dropOff.findViewById(R.id.btn_next).performClick();

        Activity done = host.run(Duration.ofSeconds(3));
        assertTrue(((TextView) done.findViewById(R.id.tvRmbEarning)).getText().toString().startsWith("18"));
        // The order's detail lists the tracking number scanned at pick-up; its track loads the waypoints.
        done.findViewById(R.id.btnJumpToOrderDetail).performClick();
        Activity detail = host.run(Duration.ofSeconds(2));
        assertTrue(TripFlow.shows(detail, "SF1000000001"));
        // The first menu item opens the track screen. After it has run for 3 s and is left, the
        // server log must show the waypoints request answered with 200.
        shadowOf(detail).clickMenuItem(0);
        host.run(Duration.ofSeconds(3)).onBackPressed();
        assertTrue(TripFlow.serverLog().contains("/waypoints -> 200"));
        assertEquals(detail, host.run(Duration.ofSeconds(1)));
        detail.onBackPressed();
        assertEquals(done, host.run(Duration.ofSeconds(1)));
        ((RatingBar) done.findViewById(R.id.ratingBarTripCompleted)).setRating(5);
        // With a rating of 5 set, going back to work must end on MainActivity and post the rating
        // with status 200.
        done.findViewById(R.id.btnTcBackToWork).performClick();
        assertTrue(host.run(Duration.ofSeconds(3)) instanceof MainActivity);
        assertTrue(TripFlow.serverLog().contains("/ratings/from_driver -> 200"));
    }

    /** The customer cancels the accepted order; the server's TRIP_CANCEL reaches NotifyTripActivity. */
    @Test
    public void orderCancelledByTheCustomerIsNotified() throws Exception {
        AppHost host = new AppHost();
        TripFlow.onDuty(host);
        // The activity returned after 3 s is the dispatch screen, and sliding its bar accepts the
        // order.
        TripFlow.slide(host.run(Duration.ofSeconds(3)).findViewById(R.id.slideBar));
        assertTrue(host.run(Duration.ofSeconds(4)) instanceof InTripDetailActivity);
        // The cancel action goes through the pay path of the seeded request id.
        TripFlow.customer(AppConfig.ServiceConfig.getParameterizedServicePath("/requests/%1$s/pay", "r0000000-0000-4000-8000-000000000001"), "cancel");

        Activity notify = host.run(Duration.ofSeconds(3));
        assertTrue(String.valueOf(notify), notify instanceof NotifyTripActivity);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(TripFlow.find(dialog, "订单 HZ20260001 已被客户取消") != null);
        // The change-trip notification beside the duty status one; confirming clears it.
        assertEquals(2, shadowOf((NotificationManager) notify.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        TripFlow.find(dialog, notify.getString(R.string.generic_dialog_confirm)).performClick();
        host.run(Duration.ofSeconds(2));
        // Confirming leaves one notification, and a toast reports that the trip list is empty.
        assertEquals(1, shadowOf((NotificationManager) notify.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(notify.getString(R.string.trip_detail_trip_empty), ShadowToast.getTextOfLatestToast());
    }
}
