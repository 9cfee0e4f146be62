package com.sf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Camera frames (NV21) for the scanner tests, and a wait for results posted to the main looper.
 */
public class Frames {

    public static byte[] blank(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xE0);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    /**
     * A Code 128 barcode in the middle of the frame; alongRows false draws it running down the
     * frame, as a portrait phone's landscape sensor sees a barcode held level.
     */
    public static byte[] code128(String text, int width, int height, boolean alongRows) {
        byte[] frame = blank(width, height);
        int run = (alongRows ? width : height) * 3 / 4;
        int bar = (alongRows ? height : width) / 4;
        BitMatrix code = new Code128Writer().encode(text, BarcodeFormat.CODE_128, run, 1);
        int start = ((alongRows ? width : height) - code.getWidth()) / 2;
        int side = ((alongRows ? height : width) - bar) / 2;
        for (int i = 0; i < code.getWidth(); i++) {
            for (int j = 0; code.get(i, 0) && j < bar; j++) {
                int x = alongRows ? start + i : side + j;
                int y = alongRows ? side + j : start + i;
                frame[y * width + x] = 0x10;
            }
        }
        return frame;
    }

    /** The bitmap's green channel as the Y plane of a frame of its size. */
    public static byte[] fromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] frame = blank(width, height);
        for (int i = 0; i < pixels.length; i++) {
            frame[i] = (byte) (pixels[i] >> 8);
        }
        return frame;
    }

    /** Runs the main looper until done returns true, for at most twenty seconds. */
    public static boolean await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
