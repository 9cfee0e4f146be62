/*
 * Checks the earnings tab against the seeded finished trips: the weekly chart pager, the income
 * text beside it, a second chart page, and the history screen opened from the list. All amounts
 * are matched as displayed text through shows.
 */
package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.row;
import static com.solrodor.racingcourier.host.AccountScreens.shows;
import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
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

/** The earnings tab's weekly chart pages and its trip history row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class EarningFragmentTest {

    @Test
    public void weeklyChartPagesAndHistoryShowTheFinishedTrips() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainEarnings);
        View earning = view(main, EarningFragment.class);
        ViewPager pager = (ViewPager) earning.findViewById(R.id.pager);
        // Seed: one finished trip this week (income 18.00), one last week (13.50).
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(shows(pager, "¥18.00"));
        assertTrue(shows(earning, "上周收入¥18.00"));
        // Switching to page 1 and running the host one second lets that page's chart fragment
        // render before ¥13.50 is looked for.
        pager.setCurrentItem(1);
        host.run(Duration.ofSeconds(1));
        assertTrue(shows(view(main, EarningChartFragment.class), "¥") && shows(pager, "¥13.50"));

        // Row 1 of the earnings list opens the trip history, whose screen must show both ¥20.00
        // and ¥15.00.
        row(host, (ListView) earning.findViewById(R.id.list), 1, 3);
        assertTrue(shows(host, "¥20.00") && shows(host, "¥15.00"));
    }
}
