/*
 * Stand-in for the JNI wrapper of the WeBank OCR card detector
 * (com.tencent.fujikoli.recdetectdemo.Jni.ScanRecNative), native in reality. Without the native
 * library no frame is analysed: every frame counts as blurred, no card edge is found and the
 * distortion ratio is 0, so the capture screen keeps asking for a better picture.
 */
package com.tencent.fujikoli.recdetectdemo.Jni;

public final class ScanRecNative {
    private ScanRecNative() {
    }

    public static void nativeYUV2RGB(byte[] data, int width, int height) {
    }

    public static double nativeBlurDetect(int left, int top, int right, int bottom) {
        return 0;
    }

    /** Leaves rect (8 corner coordinates) as it is: rect[0] == 0 means no card found. */
    public static void nativeBankCardDetect(int left, int top, int right, int bottom, int[] rect,
                                            double blurThreshold, double minQuadRatio) {
    }

    /** Leaves rect (8 corner coordinates) as it is: rect[0] == 0 means no card found. */
    public static void nativeIDCardDetect(int left, int top, int right, int bottom, int[] rect,
                                          double blurThreshold, double minQuadRatio) {
    }

    public static double nativeDistortionDetect(int[] rect) {
        return 0;
    }
}
