/*
 * Drives a new courier from registration through the ID-card scan and checks the result screen
 * that the scan opens. Each test builds a fresh AppHost, resets LocalBackend, registers a mobile
 * number and scans card text given as newline-separated key=value lines. The host is kept in a
 * field because the click tests must keep advancing its clock after the scan. The assertions read
 * on-screen TextViews by id and compare them with the scanned values or with string resources.
 */
package com.solrodor.racingcourier.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.host.Onboarding;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Identity verification from the registration path: a new courier signs up, scans the ID card (fields printed on it
 * as a QR code, read by the backend stand-in), sees the fields, has them checked and reaches the
 * face step, which ends at the liveness licence refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class OCRIdcardResultFragmentTest {

    /**
     * FRONT ends with an empty idcard key, so each test appends its own 18-character number. The
     * birth value 19491231 is expected on screen as 1949年12月31日.
     */
    private static final String FRONT = "name=张三\nsex=男\nnation=汉\nbirth=19491231\naddress=北京市朝阳区光华路1号\nidcard=";
    /**
     * The validity is two yyyyMMdd dates joined by a dash, expected on screen as
     * 2010.01.01-2030.01.01.
     */
    private static final String BACK = "authority=北京市公安局\nvalidDate=20100101-20300101";

    private AppHost host;

    /**
     * Steps run in this order: a new host, a backend reset, registration, then the scan. The
     * result is whatever activity Onboarding.scanCard returns.
     */
    private Activity registerAndScan(String front, String back) throws Exception {
        host = new AppHost();
        LocalBackend.reset();
        Onboarding.register(host, "13900000021");
        return Onboarding.scanCard(host, front, back);
    }

    /**
     * Throws if the id is missing from the activity or is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scannedCardShowsTheFieldsTheServerRead() throws Exception {
        Activity result = registerAndScan(FRONT + "11010519491231002X", BACK);
        assertEquals("张三", text(result, R.id.tv_name));
        assertEquals("11010519491231002X", text(result, R.id.tv_idcard));
        assertEquals("1949年12月31日", text(result, R.id.tv_birth));
        assertEquals("北京市朝阳区光华路1号", text(result, R.id.tv_address));
        assertEquals("北京市公安局", text(result, R.id.tv_office));
        assertEquals("2010.01.01-2030.01.01", text(result, R.id.tv_vaild_date));
    }

    @Test
    public void checkRejectsAnIdNumberWithTheWrongCheckDigit() throws Exception {
        // This number differs from the valid one only in its last character (1 instead of X), so
        // only check-digit validation can reject it.
        Activity result = registerAndScan(FRONT + "110105194912310021", BACK);
        result.findViewById(R.id.btn_ok).performClick();
        host.run(Duration.ofSeconds(2));
        assertTrue(Onboarding.shows(result, result.getString(R.string.ocr_text_idcard_invalid)));
        // After the rejection the same button is relabelled with the retry text.
        assertEquals(result.getString(R.string.ocr_text_retry), text(result, R.id.btn_ok));
    }

    @Test
    public void validCardGoesOnToTheFaceStepWhichEndsAtTheLicenceRefusal() throws Exception {
        Activity result = registerAndScan(FRONT + "11010519491231002X", BACK);
        result.findViewById(R.id.btn_ok).performClick();
        // Three simulated seconds cover the check and the face step; run returns the activity then
        // on top.
        Activity face = host.run(Duration.ofSeconds(3));
        assertEquals(face.getString(R.string.ocr_text_face_fail), text(face, R.id.tv_result_tips));
    }

    @Test
    public void cardWithoutAuthorityAsksForANewScan() throws Exception {
        // The back side carries no authority line.
        Activity result = registerAndScan(FRONT + "11010519491231002X", "validDate=20100101-20300101");
        // A missing authority still opens the result screen, with an empty office field instead of
        // a failure.
        assertEquals("", text(result, R.id.tv_office));
        result.findViewById(R.id.btn_ok).performClick();
        // The notice is asserted right after the click with no host.run, so it must appear without
        // waiting for the backend.
        assertTrue(Onboarding.shows(result, result.getString(R.string.ocr_text_retry_notify)));
    }
}
