/*
 * Exercises the scanning stack in two ways under Robolectric. The first test goes through
 * ScannerView, which owns a shadowed camera fed with preview buffers. The second calls
 * ScannerManager.handlePreviewFrameData directly with a frame built from a generated QR bitmap.
 * Each test stores the first string of every result array in the results list and waits for the
 * list to fill before checking it. The first test also checks that a single beep tone goes with
 * the single decode.
 */
package com.sf.scan;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.sf.Frames;
import com.sf.camera.CameraManager;
import com.sf.utils.CodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScannerTest {

    /**
     * Both test methods share this list. JUnit creates a new test instance for each method, so
     * each test starts with it empty.
     */
    private final List<String> results = new ArrayList<>();

    /** A package barcode in front of the camera, after a frame without one (the pick-up and hand-over scan). */
    @Test
    public void scannerViewDecodesTheBarcodeInACameraFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera 0 is registered with the shadow camera so that opening a camera finds one, with a
        // sensor orientation of 90 degrees.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);

        ScannerView view = new ScannerView(app);
        view.getScannerManager().enableBeep(true);
        view.setScanResultCallback(result -> results.add(result[0]));
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        // The surface callbacks are called by hand, created and then changed to a 720x1280
        // portrait size, because no window lays the view out.
        view.surfaceCreated(surface.getHolder());
        view.surfaceChanged(surface.getHolder(), 0, 720, 1280);

        // The camera is read from private fields, so the frames are built at the preview size that
        // was actually configured instead of an assumed one.
        CameraManager cameraManager = ReflectionHelpers.getField(view, "cameraManager");
        Camera camera = ReflectionHelpers.getField(cameraManager, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // Frames decode one at a time in order: the blank one yields nothing, and scanning goes on.
        shadowOf(camera).invokePreviewCallback(Frames.blank(size.width, size.height));
        shadowOf(camera).invokePreviewCallback(Frames.code128("SF1234567890123", size.width, size.height, false));
        assertTrue(Frames.await(() -> !results.isEmpty()));
        assertEquals("SF1234567890123", results.get(0));
        assertEquals(1, results.size());
        // One tone has played, because beep was enabled at the start and only the barcode frame
        // decoded.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    /** The pay QR code that CodeUtils draws reads back through the scanner's decode path. */
    @Test
    public void generatedQrCodeDecodesThroughTheDispatcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://pay.example/order?id=42&amount=18.50";
        // The same CodeUtils that draws the pay QR code provides the image, so the test checks
        // that the two sides agree.
        Bitmap qr = CodeUtils.generateQRCode(url, 300, 300);

        ScannerManager manager = new ScannerManager(app, new CameraManager(app));
        manager.setScanResultCallback(result -> results.add(result[0]));
        manager.handlePreviewFrameData(Frames.fromBitmap(qr), qr.getWidth(), qr.getHeight());
        assertTrue(Frames.await(() -> !results.isEmpty()));
        assertEquals(url, results.get(0));

        // Empty text gives null instead of a bitmap.
        assertNull(CodeUtils.generateQRCode("", 300, 300));
    }
}
