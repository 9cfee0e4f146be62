/*
 * Signs in, opens the earnings tab and walks the income reports from the week list down to a
 * trip's detail. Each level is opened with AccountScreens.row on a list found in the named
 * fragment, and row returns the activity it leads to. Each list is checked against the seeded
 * figures before the next level is opened.
 */
package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.row;
import static com.solrodor.racingcourier.host.AccountScreens.shows;
import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Income reports, week list → week detail → day detail → trip detail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class ReportWeeklyListFragmentTest {

    @Test
    public void weeklyAndDailyReportsLeadToTheTrip() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainEarnings);
        // The first row of the earnings list opens the weekly list.
        Activity weeks = row(host, (ListView) view(main, EarningFragment.class).findViewById(R.id.list), 0, 3);
        ListView weekList = (ListView) view(weeks, ReportWeeklyListFragment.class).findViewById(R.id.list);
        // Two seeded weeks are listed, with totals 18.00 and 13.50.
        assertEquals(2, weekList.getAdapter().getCount());
        assertTrue(shows(weekList, "18.00") && shows(weekList, "13.50"));

        Activity week = row(host, weekList, 0, 2);
        ListView days = (ListView) view(week, ReportWeeklyDetailFragment.class).findViewById(R.id.list_day_income);
        // The first week holds one day with income.
        assertEquals(1, days.getAdapter().getCount());
        Activity day = row(host, days, 0, 2);
        ListView trips = (ListView) view(day, ReportDailyDetailFragment.class).findViewById(R.id.list_time_income);
        assertTrue(shows(trips, "20.00"));
        // The first time entry opens the trip detail.
        Activity trip = row(host, trips, 0, 3);
        // The trip detail shows the trip number and the address.
        assertTrue(shows(view(trip, TripDetailFragment.class), "HZ20250101"));
        assertTrue(shows(view(trip, TripDetailFragment.class), "拱墅区环城北路西湖文化广场1号"));
    }
}
