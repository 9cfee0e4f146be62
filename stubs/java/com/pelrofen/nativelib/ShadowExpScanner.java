package com.pelrofen.nativelib;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.sf.utils.CodeUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the native library libExpScanner (waybill barcode detection and text OCR), as a
 * Robolectric shadow of {@link ExpScanner}. ExpScanner loads the library in its static block, so it
 * runs only with {@code @Config(instrumentedPackages = "com.pelrofen.nativelib.ExpScanner",
 * shadows = ShadowExpScanner.class)}: Robolectric then skips System.loadLibrary and sends the
 * natives here.
 * Barcode detection is real, through ZXing. The engine's licence check (InitEngine) always
 * refuses, and text recognition (ProcessImage) has no served replacement: it reports nothing.
 * Natives nobody calls are left to Robolectric's defaults.
 */
@Implements(ExpScanner.class)
public class ShadowExpScanner {
    // Quality reported in pos[8]: ZXing checks each code's check characters, so a decode is sure.
    private static final int DECODE_QUALITY = 120;
    private static final int[] barPos = new int[4];

    @Implementation
    protected static int InitEngine(Context ctx, String equip_model, String[] so_dirs, String so_sha1,
                                    byte[] sigdata) {
        return -1;
    }

    /**
     * Finds a barcode in the NV21 frame. pos receives the four corners of the code's box in frame
     * pixels (x1, y1 .. x4, y4) and the quality at index 8. A portrait frame is also searched
     * turned by 90 degrees, where bars lie across the sensor rows.
     */
    @Implementation
    protected static String DetectBarCode(byte[] yuv, int width, int height, boolean is_portrait, int[] pos,
                                          boolean yuv_after_rotate, boolean is_auto_capture) {
        Result result = decode(yuv, width, height);
        boolean turned = false;
        if (result == null && is_portrait) {
            byte[] rotated = new byte[yuv.length];
            CodeUtils.rotateYUV420Degree90Simple(yuv, rotated, width, height);
            result = decode(rotated, height, width);
            turned = true;
        }
        if (result == null) {
            return null;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = 0, maxY = 0;
        for (ResultPoint p : result.getResultPoints()) {
            // a point (x, y) of the clockwise turned frame is (y, height - 1 - x) in the frame
            float x = turned ? p.getY() : p.getX();
            float y = turned ? height - 1 - p.getX() : p.getY();
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        int[] box = {(int) minX, (int) minY, (int) maxX, (int) minY, (int) maxX, (int) maxY, (int) minX, (int) maxY};
        System.arraycopy(box, 0, pos, 0, box.length);
        pos[8] = DECODE_QUALITY;
        return result.getText();
    }

    private static Result decode(byte[] yuv, int width, int height) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * Keeps the barcode box that OcrView places, for GetBarPos to read back.
     */
    @Implementation
    protected static int SetBarPos(int scale, int x1, int y1, int x2, int y2, int ori_width) {
        barPos[0] = x1;
        barPos[1] = y1;
        barPos[2] = x2;
        barPos[3] = y2;
        return 0;
    }

    @Implementation
    protected static int GetBarPos(int idx, int scale, int[] pos) {
        System.arraycopy(barPos, 0, pos, 0, Math.min(pos.length, barPos.length));
        return 0;
    }

    /**
     * No text OCR engine: nothing is recognized and no progress is reported.
     */
    @Implementation
    protected static int ProcessImage(byte[] rgb_buf, int width, int height, String image_path, int mode, int step) {
        return -1;
    }
}
