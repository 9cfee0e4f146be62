package com.solrodor.racingcourier.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.kyleduo.switchbutton.SwitchButton;
import com.solrodor.racingcourier.MainActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.service.MessageService;
import com.solrodor.racingcourier.service.OrderDispatchService;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Steps shared by the dispatch and trip tests: the seeded courier on duty, slides, the server's pages. */
public final class TripFlow {

    public static final String COURIER = "13800000001";

    /** Signs the seeded courier in from the app's start (server fresh from its seed) and returns the main screen. */
    public static MainActivity signIn(AppHost host) throws Exception {
        return (MainActivity) AccountScreens.signedIn(host);
    }

    /** Signs in and switches to duty (READY), which makes the server offer its waiting request. */
    public static MainActivity onDuty(AppHost host) throws Exception {
        MainActivity main = signIn(host);
        ((SwitchButton) main.findViewById(R.id.work_status_switch)).performClick();
        host.run(Duration.ofSeconds(2));
        return main;
    }

    /** Ends the app's MQTT session and services, as a killed process would, so the next test's app gets the pushes. */
    public static void quit() {
        Application app = RuntimeEnvironment.getApplication();
        app.stopService(new Intent(app, OrderDispatchService.class));
        app.stopService(new Intent(app, MessageService.class));
    }

    /** Drags the slide bar's thumb from its left edge to its right edge and lets go. */
    public static void slide(View bar) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
    }

    /** Types the digits on the focused field's keyboard, one key press each. */
    public static void type(View field, String digits) {
        for (char c : digits.toCharArray()) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + c - '0'));
        }
    }

    /** Whether a text view on the activity's window (a snackbar's too) shows the text. */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** The shown text view (or button) under the root with the text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        View found = null;
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** The text of the QR code the image view shows. */
    public static String qrText(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** The customer's action on the server's pay page (e.g. "pay", "cancel"), as its button posts it. */
    public static void customer(String payPage, String action) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(payPage + "?action=" + action).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** An SMS from the sender reaching the device: a GSM deliver PDU with a UCS-2 body. */
    public static void sms(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        pdu.write(sender.length());
        pdu.write(0x81);
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(new byte[]{0, 8, 0x62, 0x21, 0x71, 0x61, 0x03, 0, 0, (byte) body.length}, 0, 10);
        pdu.write(body, 0, body.length);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
    }

    /** The server's log so far (requests, MQTT publishes, the SMS codes it "sent"). */
    public static String serverLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("server.log")), StandardCharsets.UTF_8);
    }
}
