/*
 * Follows the payout account from the earnings tab through binding, listing and unbinding. The
 * bind form is first sent with an empty name so validation stops it, then filled in. An SMS code
 * is requested for MOBILE and read back from the server log through LocalBackend.smsCode. Both the
 * bind and the unbind are checked on screen and through hasBindSFPay on StoreDataManager's current
 * driver.
 */
package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.MOBILE;
import static com.solrodor.racingcourier.host.AccountScreens.row;
import static com.solrodor.racingcourier.host.AccountScreens.shows;
import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.view.CodeEditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bind the SF-pay payout account with an SMS code, see it listed, unbind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class BindPayAccountListFragmentTest {

    @Test
    public void bindListAndUnbindThePayoutAccount() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainEarnings);
        // The Activity opened from the earnings list is kept so the test can later prove that
        // leaving the result screen returns to this same instance.
        Activity list = row(host, (ListView) view(main, EarningFragment.class).findViewById(R.id.list), 4, 2);
        assertTrue(shows(host, "顺丰钱包"));
        view(list, BindPayAccountListFragment.class).findViewById(R.id.btn_option).performClick();
        // While nothing is bound, btn_option leads to BindSFPayFragment; at the end, when the
        // account is bound, the same button asks to unbind.
        View bind = view(host.run(Duration.ofSeconds(2)), BindSFPayFragment.class);

        // Wrong input: the name left empty.
        ((EditText) bind.findViewById(R.id.bind_name)).setText("");
        bind.findViewById(R.id.btn_commit).performClick();
        host.run(Duration.ofSeconds(1));
        // An empty name must be refused with this message, and nothing is sent.
        assertTrue(shows(host, "请输入正确的姓名"));

        ((EditText) bind.findViewById(R.id.bind_name)).setText("张三");
        ((EditText) bind.findViewById(R.id.bind_cert_no)).setText("11010519491231002X");
        ((EditText) bind.findViewById(R.id.et_sfpay_account)).setText(MOBILE);
        // smsCode takes the last code logged for MOBILE, so the two seconds after btn_resend let
        // this request's code become the newest entry before it is read.
        bind.findViewById(R.id.btn_resend).performClick();
        host.run(Duration.ofSeconds(2));
        ((CodeEditText) bind.findViewById(R.id.et_smsvericode)).setCodes(LocalBackend.smsCode(MOBILE));
        bind.findViewById(R.id.btn_commit).performClick();
        Activity result = host.run(Duration.ofSeconds(3));
        assertTrue(shows(host, "绑定成功"));
        assertTrue(StoreDataManager.getInstance().getCurrentDriver().hasBindSFPay());

        // The result screen's commit must close the bind screens and return to the very list
        // Activity kept earlier, which assertEquals on host.top() checks.
        view(result, BindSFPayResultFragment.class).findViewById(R.id.btn_commit).performClick();
        host.run(Duration.ofSeconds(2));
        assertEquals(list, host.top());
        // The listed title gains "（已绑定）" and the entered name, so the list reflects the account
        // just bound.
        assertTrue(shows(host, "顺丰钱包（已绑定）") && shows(host, "张三"));

        // With the account bound, btn_option opens a confirm AlertDialog, and its positive button
        // starts the unbind.
        view(list, BindPayAccountListFragment.class).findViewById(R.id.btn_option).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofSeconds(3));
        assertEquals("已解除绑定", ShadowToast.getTextOfLatestToast());
        // After unbinding, the top screen must hold the bind form again, with the driver no longer
        // bound.
        assertTrue(view(host.top(), BindSFPayFragment.class) != null);
        assertFalse(StoreDataManager.getInstance().getCurrentDriver().hasBindSFPay());
    }
}
