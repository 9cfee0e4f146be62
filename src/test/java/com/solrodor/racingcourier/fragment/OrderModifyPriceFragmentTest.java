/*
 * Takes the order kept for a known pickup code and re-prices it at hand-over from the delivery
 * list. The setup repeats the directed-order path: decline the dispatch, open the directed screen,
 * type the code, confirm. Two slides of the trip console's slide bar, two seconds apart, lead to
 * the delivery screen. The price screen opened from the first delivery row is checked for its
 * required package type, its computed price and the PUT it sends. The delivery row is checked
 * again afterwards.
 */
package com.solrodor.racingcourier.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.host.TripFlow;

import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class OrderModifyPriceFragmentTest {

    @After
    public void quit() {
        TripFlow.quit();
    }

    /** At the hand-over of the unpaid DW order (pickup code 246810) the courier re-prices it by weight. */
    @Test
    public void unpaidDwOrderIsRepricedByWeightAtHandOver() throws Exception {
        AppHost host = new AppHost();
        TripFlow.onDuty(host);
        // The top activity after three seconds holds the dispatch decline button; the next one
        // holds the directed-order entry on the main screen.
        host.run(Duration.ofSeconds(3)).findViewById(R.id.btnOdDecline).performClick();
        host.run(Duration.ofSeconds(3)).findViewById(R.id.ll_order_directed).performClick();
        Activity directed = host.run(Duration.ofSeconds(2));
        TripFlow.type(directed.findViewById(R.id.checkcode), "246810");
        host.run(Duration.ofSeconds(2));
        directed.findViewById(R.id.btn_confirm).performClick();
        TripFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), directed.getString(R.string.generic_dialog_confirm)).performClick();
        Activity trip = host.run(Duration.ofSeconds(4));
        TripFlow.slide(trip.findViewById(R.id.slideBar));
        host.run(Duration.ofSeconds(2));
        // The second slide opens the delivery screen, whose first row carries the change-price
        // control.
        TripFlow.slide(trip.findViewById(R.id.slideBar));
        Activity delivery = host.run(Duration.ofSeconds(2));
        ((ListView) delivery.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.change_price).performClick();

        Activity price = host.run(Duration.ofSeconds(3));
        price.findViewById(R.id.tv_confrim).performClick();
        host.run(Duration.ofMillis(500));
        // Confirming before a package type is picked must show the type error instead of sending a
        // request.
        assertTrue(TripFlow.shows(price, price.getString(R.string.order_modify_price_package_type_error)));
        ((GridView) price.findViewById(R.id.gv_package_type)).getChildAt(1).findViewById(R.id.tv_content).performClick();
        ((GridView) price.findViewById(R.id.gv_package_weight)).getChildAt(2).findViewById(R.id.tv_content).performClick();
        // Package type at grid position 1 and weight at position 2 must give a price containing 18
        // once the two-second run lets it be computed.
        host.run(Duration.ofSeconds(2));
        assertTrue(((TextView) price.findViewById(R.id.tv_price)).getText().toString().contains("18"));
        price.findViewById(R.id.tv_confrim).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TripFlow.find(dialog, price.getString(R.string.generic_dialog_confirm)).performClick();
        host.run(Duration.ofSeconds(3));
        // Each 0+ accepts any run of zeros in the request id. The braces must hold weight=5.0
        // among the sent fields, and the reply must be 200, so weight position 2 is sent as 5.0.
        assertTrue(Pattern.compile("PUT /requests/r0+-0+-40+-80+-0+2/price \\{[^}]*weight=5.0[^}]*\\} -> 200").matcher(TripFlow.serverLog()).find());
        // The delivery screen's first row is read again after the change; it must now start with
        // the new price 18.
        TextView rowPrice = (TextView) ((ListView) delivery.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.tv_pay_price);
        assertTrue(rowPrice.getText().toString(), rowPrice.getText().toString().startsWith("18"));
    }
}
