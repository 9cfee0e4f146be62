/*
 * Walks from the account tab to the customer-service feedback list and writes a leave-message
 * ticket. An empty submit is refused with a toast. A written one returns to the list, where the
 * text must appear in ticket_list. The online-service entry must then open EASEChatActivity.
 */
package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.row;
import static com.solrodor.racingcourier.host.AccountScreens.shows;
import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solrodor.racingcourier.EASEChatActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Customer service: a new leave-message ticket shows in the feedback list; chat opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class EASEFeedbackListFragmentTest {

    @Test
    public void leaveMessageShowsInTheListAndChatOpens() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainAccount);
        // Position 3 of first_span opens the feedback list, and its Activity is kept to check the
        // return after submitting.
        Activity list = row(host, (ListView) view(main, AccountFragment.class).findViewById(R.id.first_span), 3, 3);
        view(list, EASEFeedbackListFragment.class).findViewById(R.id.tv_feedback_send).performClick();
        View leave = view(host.run(Duration.ofSeconds(2)), EASENewLeaveMessageFragment.class);

        // Wrong input: nothing written.
        leave.findViewById(R.id.commit).performClick();
        // The toast is checked right after the click with no host.run, so the empty-content check
        // must show it during the click itself.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        ((EditText) leave.findViewById(R.id.feedback_content)).setText("结算单金额有误，请核对");
        leave.findViewById(R.id.commit).performClick();
        host.run(Duration.ofSeconds(3));
        // After submitting, the form must close back to the same list Activity and not open
        // another one.
        assertEquals(list, host.top());
        assertTrue(shows(view(list, EASEFeedbackListFragment.class).findViewById(R.id.ticket_list), "结算单金额有误，请核对"));

        view(list, EASEFeedbackListFragment.class).findViewById(R.id.tv_online_service).performClick();
        // The Activity returned after two seconds must be EASEChatActivity.
        assertTrue(host.run(Duration.ofSeconds(2)) instanceof EASEChatActivity);
    }
}
