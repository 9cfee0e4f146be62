/*
 * Drives OcrManager with raw preview frames under Robolectric, with the native scanner replaced by
 * its shadow, and checks what reaches its result callback. A blank frame followed by the same
 * barcode frame twice must give exactly one result, carrying the encoded number and a positive job
 * id.
 */
package com.sf.ocr;

import android.app.Application;

import com.pelrofen.nativelib.ShadowExpScanner;
import com.sf.Frames;
import com.sf.camera.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.pelrofen.nativelib.ExpScanner",
        shadows = ShadowExpScanner.class)
public class OcrManagerTest {

    /** A waybill in view is accepted after two sure detections; a frame without one is not. */
    @Test
    public void acceptsTheWaybillBarcodeAfterTwoHits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<SimpleOcrResult> results = new ArrayList<>();
        // No third dependency is passed. The callback set on the next line is the only output this
        // test reads.
        OcrManager manager = new OcrManager(app, new CameraManager(app), null);
        manager.setResultCallback(results::add);
        int width = 1280, height = 720;

        // Frames decode one at a time in order: the blank one counts no hit.
        manager.handlePreviewFrameData(Frames.blank(width, height), width, height);
        byte[] bill = Frames.code128("SF1234567890123", width, height, true);
        manager.handlePreviewFrameData(bill, width, height);
        manager.handlePreviewFrameData(bill, width, height);
        // Results arrive asynchronously, so Frames.await must see the list filled before any
        // assertion reads it.
        assertTrue(Frames.await(() -> !results.isEmpty()));
        assertEquals("SF1234567890123", results.get(0).getBarCode());
        assertTrue(results.get(0).getJobId() > 0);
        // The two identical barcode frames must not give two results; only one is accepted.
        assertEquals(1, results.size());
    }
}
