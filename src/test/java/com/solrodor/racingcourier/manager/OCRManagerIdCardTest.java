/*
 * Checks OCRManager.isIdCardNo, reached through the getInstance singleton, on a few 18-character
 * ID numbers and on short and empty input.
 */
package com.solrodor.racingcourier.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ID-number rule the SDK's IdentifyCardValidate applies, as the app asks it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OCRManagerIdCardTest {

    @Test
    public void acceptsOnlyEighteenCharactersWithARealBirthDateAndTheRightCheckCharacter() {
        OCRManager manager = OCRManager.getInstance();
        assertTrue(manager.isIdCardNo("11010519491231002X"));
        // The check character is accepted in either case, upper or lower X.
        assertTrue(manager.isIdCardNo("11010519491231002x"));
        assertTrue(manager.isIdCardNo("320106198506153018"));
        // Differs from the number accepted just above only in its last character, so the check
        // character alone makes it fail.
        assertFalse(manager.isIdCardNo("320106198506153017"));
        // Its birth-date digits name a day that does not exist, so the right length and digits
        // alone are not enough.
        assertFalse(manager.isIdCardNo("440305199002301239"));
        // Seventeen characters, one short, are refused.
        assertFalse(manager.isIdCardNo("11010519491231002"));
        assertFalse(manager.isIdCardNo(""));
    }
}
