/*
 * Launches a fresh install and feeds the SMS sign-in screen wrong input, checking each on-screen
 * refusal without advancing the clock. The order matters, because the mobile field is reused:
 * empty, then too short, then valid with a four-digit code.
 */
package com.solrodor.racingcourier.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.EntryFlow;
import com.solrodor.racingcourier.host.HostContextImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SMS sign-in's checks: empty and malformed mobile, code not six digits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class SignInFragmentInputTest {

    @Test
    public void wrongInputsAreRefusedOnTheScreen() throws Exception {
        AppHost host = EntryFlow.freshInstall();
        host.locate(30.281, 120.165);
        host.launch();
        Activity signIn = host.run(Duration.ofSeconds(2));
        EditText mobile = (EditText) signIn.findViewById(R.id.et_signin_username);
        // An empty mobile must be refused by the get-code button itself.
        signIn.findViewById(R.id.btn_get_vericode).performClick();
        assertTrue(EntryFlow.shows(signIn, R.string.error_message_no_username));
        // Seven digits make a malformed mobile.
        mobile.setText("1380000");
        signIn.findViewById(R.id.btn_get_vericode).performClick();
        assertTrue(EntryFlow.shows(signIn, R.string.text_mobile_error_notify));
        mobile.setText("13800000001");
        ((EditText) signIn.findViewById(R.id.et_signin_vericode)).setText("1234");
        signIn.findViewById(R.id.btn_signin).performClick();
        assertTrue(EntryFlow.shows(signIn, R.string.text_vericode_error_notify));
    }
}
