/*
 * Stand-in for the JNI wrapper of the WeBank OCR card detector
 * (com.tencent.fujikoli.recdetectdemo.Jni.ScanRecNative), native in reality. It judges the frame
 * plainly from its luminance: nativeYUV2RGB keeps the frame's Y plane for the calls that follow;
 * the blur value is the mean squared luminance gradient in the given area (0 for a blank frame);
 * the card is the area brighter than the midpoint of the darkest and brightest pixel there, its
 * corners the bright pixels farthest out along the diagonals; the distortion ratio is the area of
 * that quadrilateral over the area of the rectangle around it (1 for a straight card).
 */
package com.tencent.fujikoli.recdetectdemo.Jni;

public final class ScanRecNative {
    private static byte[] sLuma = new byte[0];
    private static int sWidth;
    private static int sHeight;

    private ScanRecNative() {
    }

    public static void nativeYUV2RGB(byte[] data, int width, int height) {
        sLuma = data;
        sWidth = width;
        sHeight = height;
    }

    private static int luma(int x, int y) {
        return sLuma[y * sWidth + x] & 0xff;
    }

    public static double nativeBlurDetect(int left, int top, int right, int bottom) {
        int l = Math.max(left, 0), t = Math.max(top, 0);
        int r = Math.min(right, sWidth - 1), b = Math.min(bottom, sHeight - 1);
        double sum = 0;
        long n = 0;
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                int dx = luma(x + 1, y) - luma(x, y), dy = luma(x, y + 1) - luma(x, y);
                sum += dx * dx + dy * dy;
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    /**
     * Fills rect with the card's corners (top-left, top-right, bottom-right, bottom-left, x then
     * y) when it covers at least 1/minQuadRatio of the area; else leaves rect[0] == 0 (no card).
     */
    public static void nativeBankCardDetect(int left, int top, int right, int bottom, int[] rect,
                                            double blurThreshold, double minQuadRatio) {
        nativeIDCardDetect(left, top, right, bottom, rect, blurThreshold, minQuadRatio);
    }

    /** As nativeBankCardDetect. */
    public static void nativeIDCardDetect(int left, int top, int right, int bottom, int[] rect,
                                          double blurThreshold, double minQuadRatio) {
        int l = Math.max(left, 0), t = Math.max(top, 0);
        int r = Math.min(right, sWidth), b = Math.min(bottom, sHeight);
        int min = 255, max = 0;
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                min = Math.min(min, luma(x, y));
                max = Math.max(max, luma(x, y));
            }
        }
        int[] corners = new int[8];
        int[] best = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                if (luma(x, y) <= (min + max) / 2) {
                    continue;
                }
                int[] keys = {x + y, x - y, x + y, y - x};
                for (int i = 0; i < 4; i++) {
                    if (i == 0 ? keys[i] < best[i] : keys[i] > best[i]) {
                        best[i] = keys[i];
                        corners[2 * i] = x;
                        corners[2 * i + 1] = y;
                    }
                }
            }
        }
        if (best[0] != Integer.MAX_VALUE && area(corners) * minQuadRatio >= (double) (r - l) * (b - t)) {
            System.arraycopy(corners, 0, rect, 0, 8);
        }
    }

    public static double nativeDistortionDetect(int[] rect) {
        int minX = Math.min(Math.min(rect[0], rect[2]), Math.min(rect[4], rect[6]));
        int maxX = Math.max(Math.max(rect[0], rect[2]), Math.max(rect[4], rect[6]));
        int minY = Math.min(Math.min(rect[1], rect[3]), Math.min(rect[5], rect[7]));
        int maxY = Math.max(Math.max(rect[1], rect[3]), Math.max(rect[5], rect[7]));
        double box = (double) (maxX - minX) * (maxY - minY);
        return box == 0 ? 0 : area(rect) / box;
    }

    /** The quadrilateral's area (shoelace formula). */
    private static double area(int[] c) {
        double twice = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            twice += (double) c[2 * i] * c[2 * j + 1] - (double) c[2 * j] * c[2 * i + 1];
        }
        return Math.abs(twice) / 2;
    }
}
