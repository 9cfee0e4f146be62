/*
 * Signs in, opens the ratings tab and checks the statistics fragment's figures against the seeded
 * ratings. It then follows the jump link to the ratings list and checks its row count and a rating
 * comment. Views are looked up per fragment class through AccountScreens.view.
 */
package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.shows;
import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ratings tab's statistics and the list of merchants' ratings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class RatingFragmentTest {

    @Test
    public void statisticsAndListShowTheMerchantsRatings() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainRatings);
        // Seed: two finished trips rated 5 (with a comment) and 4 stars.
        View stats = view(main, RatingStatisticsFragment.class);
        // The average grade is shown with two decimals: (5 + 4) / 2 = 4.50.
        assertEquals("4.50", ((TextView) stats.findViewById(R.id.rating_grade)).getText().toString());
        assertEquals("2", ((TextView) stats.findViewById(R.id.rated_count)).getText().toString());
        // Only one of the two ratings is five stars.
        assertEquals("1", ((TextView) stats.findViewById(R.id.five_star_count)).getText().toString());

        view(main, RatingFragment.class).findViewById(R.id.rating_jump_to_list).performClick();
        // The list opens in whichever activity is on top three seconds after the jump click.
        ListView list = (ListView) view(host.run(Duration.ofSeconds(3)), RatingListFragment.class).findViewById(R.id.rating_list);
        // One list row per rated trip, so two.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(shows(list, "准时送达，态度很好"));
    }
}
