package com.sf.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 条码解析与二维码生成. Frames are NV21 (Y plane first); decoding hands on to ZXing.
 */
public class CodeUtils {

    private static final Map<DecodeHintType, Object> DECODE_HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        DECODE_HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * Turns an NV21 frame clockwise by 90 degrees; dst is height wide and width high.
     */
    public static void rotateYUV420Degree90Simple(byte[] src, byte[] dst, int width, int height) {
        int i = 0;
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                dst[i++] = src[y * width + x];
            }
        }
        int frame = width * height;
        for (int x = 0; x < width / 2; x++) {
            for (int y = height / 2 - 1; y >= 0; y--) {
                int s = frame + y * width + 2 * x;
                dst[i++] = src[s];
                dst[i++] = src[s + 1];
            }
        }
    }

    /**
     * Turns an NV21 frame by 180 degrees; dst keeps the size.
     */
    public static void rotateYUV420Degree180Simple(byte[] src, byte[] dst, int width, int height) {
        int frame = width * height;
        for (int i = 0; i < frame; i++) {
            dst[i] = src[frame - 1 - i];
        }
        int end = frame + frame / 2;
        for (int i = 0; i < frame / 2; i += 2) {
            dst[frame + i] = src[end - 2 - i];
            dst[frame + i + 1] = src[end - 1 - i];
        }
    }

    /**
     * Turns an NV21 frame counter-clockwise by 90 degrees; dst is height wide and width high.
     */
    public static void rotateYUV420Degree270Simple(byte[] src, byte[] dst, int width, int height) {
        int i = 0;
        for (int x = width - 1; x >= 0; x--) {
            for (int y = 0; y < height; y++) {
                dst[i++] = src[y * width + x];
            }
        }
        int frame = width * height;
        for (int x = width / 2 - 1; x >= 0; x--) {
            for (int y = 0; y < height / 2; y++) {
                int s = frame + y * width + 2 * x;
                dst[i++] = src[s];
                dst[i++] = src[s + 1];
            }
        }
    }

    /**
     * @param crop area of the frame to search, null for the whole frame
     * @return the texts of all barcodes found in the area, or null
     */
    public static String[] decodeByZxing(byte[] yuv, int width, int height, Rect crop) {
        return decode(yuv, width, height, crop, false);
    }

    /**
     * The second decoder of exact mode. ZBar's native library is not in the tree, so this is ZXing
     * again with the other binarizer (one global threshold instead of local blocks).
     */
    public static String[] decodeByZBar(byte[] yuv, int width, int height, Rect crop) {
        return decode(yuv, width, height, crop, true);
    }

    private static String[] decode(byte[] yuv, int width, int height, Rect crop, boolean global) {
        Rect area = new Rect(0, 0, width, height);
        if (crop != null && !area.intersect(crop)) {
            return null;
        }
        LuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height,
                area.left, area.top, area.width(), area.height(), false);
        BinaryBitmap bitmap = new BinaryBitmap(global ? new GlobalHistogramBinarizer(source)
                : new HybridBinarizer(source));
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(bitmap, DECODE_HINTS);
            String[] texts = new String[results.length];
            for (int i = 0; i < results.length; i++) {
                texts[i] = results[i].getText();
            }
            return texts;
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * @return a black-on-white QR code of content, or null when content cannot be encoded
     */
    public static Bitmap generateQRCode(String content, int width, int height) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
