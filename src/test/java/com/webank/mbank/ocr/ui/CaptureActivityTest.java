/*
 * Runs the OCR SDK's ID card capture end to end against an in-process HTTP server. The SDK logs in
 * and gets a token, the capture activity is built from the intent the SDK starts, its camera
 * surface is brought up by hand, and one preview frame is fed for each side. The server answers
 * the front upload with an ocrId and the name and number, and answers the back upload, which must
 * carry that ocrId, with the issuing office and validity. waitFor idles the main looper while the
 * SDK's network work completes, and the test ends by checking the fields mapped into the SDK's
 * result.
 */
package com.webank.mbank.ocr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.solrodor.racingcourier.host.Onboarding;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.net.EXIDCardResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The ID card capture step: login, one camera frame per side through the recognizer, the uploads
 * to the OCR server and the fields it answers in the SDK's result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureActivityTest {

    /**
     * Created before each test and stopped after it; its loopback address and port reach the app
     * through system properties.
     */
    private HttpServer server;

    /** An OCR server that reads the side from the form and wants the login's token back. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below when the properties
        // are set.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/ocrapp/login", exchange ->
                reply(exchange, "{\"code\":\"0\",\"msg\":\"\",\"csrfToken\":\"token-7\"}"));
        server.createContext("/api/ocrapp/upload", exchange -> {
            String form = read(exchange.getRequestBody());
            // The upload is a multipart form, where a field's name header is followed by a blank
            // line (CRLF CRLF) and then its value, so these checks match a field with an exact
            // value. Any upload without the login's token is answered with code -1 before the side
            // is looked at.
            if (!form.contains("name=\"csrfToken\"\r\n\r\ntoken-7")) {
                reply(exchange, "{\"code\":\"-1\",\"msg\":\"not logged in\"}");
            } else if (form.contains("name=\"cardType\"\r\n\r\n0")) {
                // cardType 0 marks the front side, which gets the ocrId that the back side must
                // then send.
                reply(exchange, "{\"code\":\"0\",\"result\":{\"ocrId\":\"ocr-1\",\"name\":\"张三\",\"idcard\":\"11010519491231002X\"}}");
            } else if (form.contains("name=\"ocrId\"\r\n\r\nocr-1")) {
                reply(exchange, "{\"code\":\"0\",\"result\":{\"ocrId\":\"ocr-1\",\"authority\":\"北京市公安局\",\"validDate\":\"20100101-20300101\"}}");
            } else {
                // A back upload without the front's ocrId is refused with code -2, so the test
                // passes only if the front is scanned first and its ocrId is kept.
                reply(exchange, "{\"code\":\"-2\",\"msg\":\"back side without ocrId\"}");
            }
        });
        server.start();
        // Points the server host and port at this server for the rest of the test; stopServer does
        // not clear them.
        System.setProperty("racingcourier.server.host", server.getAddress().getHostString());
        System.setProperty("racingcourier.server.port", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void scansFrontThenBackAndKeepsTheServersFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WbCloudOcrSDK sdk = WbCloudOcrSDK.getInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("inputData", new WbCloudOcrSDK.InputData("order-1", "app-1", "1.0.0",
                "nonce-1", "user-1", "sign-1", "ip=x", "lgt=x;lat=x"));
        // One-element arrays let the listener and the lambda, which may only capture effectively
        // final locals, hand their results back to the test.
        final boolean[] loggedIn = new boolean[1];
        sdk.init(app, bundle, new WbCloudOcrSDK.OcrLoginListener() {
            @Override
            public void onLoginSuccess() {
                loggedIn[0] = true;
            }

            @Override
            public void onLoginFailed(String errorCode, String errorMsg) {
            }
        });
        // Login completes asynchronously, so the test waits for the success callback before
        // starting capture.
        waitFor(() -> loggedIn[0]);

        final String[] outcome = new String[1];
        sdk.startActivityForOcr(app, (code, msg) -> outcome[0] = code, WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal);
        // Under Robolectric, startActivityForOcr only records the intent, so the activity is built
        // from it by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup takes the activity through create, start and resume, so its views exist and are
        // laid out.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        CaptureActivity activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = ((SurfaceView) root.getChildAt(0)).getHolder();
        // Surface callbacks do not fire by themselves here, so each callback registered on the
        // fake holder is told by hand that the surface was created.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        feedFrame(activity);
        // Waits until the activity has left the front side before feeding the frame meant for the
        // back.
        waitFor(() -> !activity.isFrontSide());
        feedFrame(activity);
        waitFor(() -> outcome[0] != null);

        // Code "0" is success; the result carries the server's idcard as cardNum, authority as
        // office and validDate unchanged.
        assertEquals("0", outcome[0]);
        EXIDCardResult result = sdk.getResultReturn();
        assertEquals("张三", result.name);
        assertEquals("11010519491231002X", result.cardNum);
        assertEquals("北京市公安局", result.office);
        assertEquals("20100101-20300101", result.validDate);
        assertTrue(activity.isFinishing());
    }

    private static void feedFrame(CaptureActivity activity) throws Exception {
        shadowOf(activity.getCameraHolder().getCamera()).invokePreviewCallback(Onboarding.cardFrame(activity, "card"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most ten seconds, sleeping 20 ms a turn and idling the main looper so
        // callbacks posted from background threads run. On timeout the final assertion fails with
        // the condition still false.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        // The exact body length is sent as the content length before the bytes are written, and
        // closing the stream in the try ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Reads the request body to its end in 4 KB chunks, then decodes it as UTF-8 for the
        // substring checks.
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
