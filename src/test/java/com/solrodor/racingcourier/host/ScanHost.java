package com.solrodor.racingcourier.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sf.Frames;
import com.sf.camera.CameraManager;
import com.sf.scan.ScannerView;
import com.solrodor.racingcourier.R;


import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scan screens' part of the device: a back camera whose preview surface comes up on the
 * screen's ScannerView, and frames showing a code held inside the crop frame; plus the seeded
 * courier's sign-in that leads to the main screen.
 */
public final class ScanHost {

    /** Signs the seeded courier in through the sign-in screen and returns the main screen. */
    public static Activity signIn(AppHost host) throws Exception {
        host.locate(30.281, 120.165);
        return EntryFlow.signIn(host, "13800000001");
    }

    /**
     * The preview surface of the screen's scanner comes up (SurfaceView callbacks do not run under
     * Robolectric) and opens the back camera (mounted at 90°, as on a portrait phone).
     */
    public static void surface(Activity screen) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ScannerView view = screen.findViewById(R.id.scanner_view);
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        view.surfaceCreated(surface.getHolder());
        view.surfaceChanged(surface.getHolder(), 0, view.getWidth(), view.getHeight());
    }

    /**
     * Feeds the screen's open camera one preview frame showing the code upright and centred on the
     * portrait screen, two thirds of the screen's width across.
     */
    public static void show(Activity screen, BarcodeFormat format, String text) throws Exception {
        CameraManager manager = ReflectionHelpers.getField(screen.findViewById(R.id.scanner_view), "cameraManager");
        Camera camera = ReflectionHelpers.getField(manager, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        BitMatrix code = new MultiFormatWriter().encode(text, format, h * 2 / 3, format == BarcodeFormat.QR_CODE ? h * 2 / 3 : h / 8);
        byte[] frame = Frames.blank(w, h);
        int left = (h - code.getWidth()) / 2;
        int top = (w - code.getHeight()) / 2;
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) {
                if (code.get(x, y)) {
                    // the sensor lies turned by 90°: screen (X, Y) is sensor (Y, h - 1 - X)
                    frame[(h - 1 - left - x) * w + top + y] = 0x10;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
