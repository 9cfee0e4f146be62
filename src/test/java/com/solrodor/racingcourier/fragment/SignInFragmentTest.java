/*
 * Signs in the seeded courier with the code the backend issued, then goes on duty from the main
 * screen. The backend is reset before launch so the seeded account is there. The duty state is
 * checked both on the switch and in StoreDataManager's current driver status.
 */
package com.solrodor.racingcourier.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.kyleduo.switchbutton.SwitchButton;
import com.solrodor.racingcourier.MainActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.manager.StoreDataManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class SignInFragmentTest {

    @Test
    public void seededCourierSignsInWithTheSmsCodeAndGoesOnDuty() throws Exception {
        AppHost host = new AppHost();
        // The reset runs before launch so the sign-in talks to freshly seeded data.
        LocalBackend.reset();
        host.locate(30.281, 120.165);
        host.launch();
        Activity signIn = host.run(Duration.ofSeconds(2));
        ((EditText) signIn.findViewById(R.id.et_signin_username)).setText("13800000001");
        signIn.findViewById(R.id.btn_get_vericode).performClick();
        host.run(Duration.ofSeconds(2));
        ((EditText) signIn.findViewById(R.id.et_signin_vericode)).setText(LocalBackend.smsCode("13800000001"));
        signIn.findViewById(R.id.btn_signin).performClick();

        // Six seconds cover sign-in and the move to the main screen.
        Activity main = host.run(Duration.ofSeconds(6));
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        SwitchButton duty = (SwitchButton) main.findViewById(R.id.work_status_switch);
        duty.performClick();
        host.run(Duration.ofSeconds(3));
        assertTrue(duty.isChecked());
        // The switch alone is not enough; the stored driver status must be READY as well.
        assertEquals(ODriver.DriverStatusType.READY, StoreDataManager.getInstance().getCurrentDriverStatus());
    }
}
