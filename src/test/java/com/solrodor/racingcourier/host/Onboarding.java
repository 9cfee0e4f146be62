package com.solrodor.racingcourier.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.backend.LocalBackend;
import com.webank.mbank.ocr.tools.ScreenUtils;
import com.webank.mbank.ocr.ui.CaptureActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * The identity-verification steps as the courier and the phone do them: signing up from
 * the sign-in screen, and holding the ID card in the capture screen's guide while the camera
 * delivers frames. The card's fields are printed on it as a QR code ("key=value" lines), which the
 * backend stand-in reads in place of OCR.
 */
public final class Onboarding {

    private Onboarding() {
    }

    /** From the app's start: signs up the mobile number on the registration screen. */
    public static Activity register(AppHost host, String mobile) throws Exception {
        host.launch();
        host.run(Duration.ofSeconds(2)).findViewById(R.id.tv_signin_jumpto_reg).performClick();
        Activity registration = host.run(Duration.ofSeconds(1));
        ((EditText) registration.findViewById(R.id.et_reg_username)).setText(mobile);
        registration.findViewById(R.id.btn_get_vericode).performClick();
        host.run(Duration.ofSeconds(2));
        ((EditText) registration.findViewById(R.id.et_signin_vericode)).setText(LocalBackend.smsCode(mobile));
        ((CheckBox) registration.findViewById(R.id.register_protocol)).setChecked(true);
        registration.findViewById(R.id.btn_signup).performClick();
        return host.run(Duration.ofSeconds(4));
    }

    /**
     * Holds the card (front, then back: the fields printed on each side) before the camera of the
     * capture screen on top until that closes; returns the activity then on top.
     */
    public static Activity scanCard(AppHost host, String front, String back) throws Exception {
        Activity top = host.top();
        for (int i = 0; i < 200 && top instanceof CaptureActivity; i++) {
            CaptureActivity capture = (CaptureActivity) top;
            if (capture.getCameraHolder().getCamera() == null) {
                SurfaceView surface = (SurfaceView) ((ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
                for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(surface.getHolder());
                }
            }
            shadowOf(capture.getCameraHolder().getCamera()).invokePreviewCallback(cardFrame(capture, capture.isFrontSide() ? front : back));
            top = host.run(Duration.ofMillis(200));
        }
        return host.run(Duration.ofSeconds(3));
    }

    /**
     * A camera frame (NV21) of the card filling the capture screen's guide, light on a dark table,
     * with the text as a QR code on it.
     */
    public static byte[] cardFrame(CaptureActivity capture, String text) throws Exception {
        Point size = capture.getCameraHolder().getCameraResolution();
        Point screen = ScreenUtils.getScreenSize(capture);
        Rect guide = ScreenUtils.getIdCardFrameRect(capture, screen);
        Rect card = new Rect(guide.left * size.x / screen.x, guide.top * size.y / screen.y,
                guide.right * size.x / screen.x, guide.bottom * size.y / screen.y);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, card.height(), card.height(),
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(frame, 0, size.x * size.y, (byte) 40);
        Arrays.fill(frame, size.x * size.y, frame.length, (byte) 128);
        for (int y = card.top; y < card.bottom; y++) {
            for (int x = card.left; x < card.right; x++) {
                int cx = x - card.right + code.getWidth(), cy = y - card.top;
                frame[y * size.x + x] = (byte) (cx >= 0 && cy < code.getHeight() && code.get(cx, cy) ? 30 : 220);
            }
        }
        return frame;
    }

    /** Whether the activity shows the text (e.g. in a snackbar). */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
