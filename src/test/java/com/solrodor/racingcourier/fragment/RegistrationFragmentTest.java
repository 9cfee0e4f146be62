/*
 * Registers a new mobile number from the sign-in screen of a fresh install and expects the ID-card
 * scanner next. The SMS code comes from LocalBackend.smsCode after the send request has had two
 * seconds. A first signup without the protocol checkbox must be refused before the successful one.
 */
package com.solrodor.racingcourier.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.EntryFlow;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.webank.mbank.ocr.ui.CaptureActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A new courier registers from the sign-in screen and lands in identity verification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class RegistrationFragmentTest {

    @Test
    public void newCourierRegistersAndStartsIdentityVerification() throws Exception {
        // A fresh install is used so that launch lands on the sign-in screen, which has the jump
        // to registration.
        AppHost host = EntryFlow.freshInstall();
        LocalBackend.reset();
        // Latitude then longitude; the location is set before launch.
        host.locate(30.281, 120.165);
        host.launch();
        host.run(Duration.ofSeconds(2)).findViewById(R.id.tv_signin_jumpto_reg).performClick();
        Activity reg = host.run(Duration.ofSeconds(1));
        // The registration screen is checked by its fragment type.
        assertTrue(EntryFlow.fragment(reg) instanceof RegistrationFragment);
        ((EditText) reg.findViewById(R.id.et_reg_username)).setText("13912345678");
        reg.findViewById(R.id.btn_get_vericode).performClick();
        host.run(Duration.ofSeconds(2));
        ((EditText) reg.findViewById(R.id.et_signin_vericode)).setText(LocalBackend.smsCode("13912345678"));
        reg.findViewById(R.id.btn_signup).performClick();
        // The refusal is checked at once, with no run, so the terms check must not wait on the
        // backend.
        assertTrue(EntryFlow.shows(reg, R.string.text_term_error_notify));

        ((CheckBox) reg.findViewById(R.id.register_protocol)).setChecked(true);
        reg.findViewById(R.id.btn_signup).performClick();
        Activity shown = host.run(Duration.ofSeconds(4));
        // Four seconds cover signup; the scanner activity comes from the webank OCR library.
        assertTrue(String.valueOf(shown), shown instanceof CaptureActivity);
    }
}
