/*
 * Gives static access to the native ExpScanner library. FindExpressBill stores the detected bar
 * code in a static field, which getBarCode hands out once and then clears. RecognizeImage installs
 * a callback in a static field for the duration of ProcessImage, and ProgressCallback forwards
 * progress to it while it is set. All state is static and shared by every caller.
 */
package com.pelrofen.nativelib;

import android.content.Context;

import java.util.Arrays;

public class ExpScanner {
    public final static int MODE_SIMPLE = 0;
    public final static int MODE_NORMAL = 1;
    public final static int MODE_FULL = 2;

    public final static int STEP_CUT_BIG_IMAGE = 0;
    public final static int STEP_RECOGNIZE = 1;
    public final static int STEP_CUT_SMALL_IMAGE = 2;

    public final static int IMAGE_FORMAT_JPEG = 0;
    public final static int IMAGE_FORMAT_TIFF = 1;

    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("ExpScanner");
    }

    /**
     * Set only while RecognizeImage runs and null otherwise.
     */
    static CallBack sCallBack;

    public native static String DetectQRCode(byte[] imgData, int width, int height);

    public native static byte[] DecodeJpegToGray(byte[] jpeg_buf);
    public native static int EncodeToJpeg(
            byte[] gray_buf, int width, int height,
            String file_path, int quality);

    public native static int GetBarPos(int idx, int scale, int[] pos);

    public native static int RotateRGB180(
            byte[] rgb_buf, int width, int height);
    public native static int RotateYUV180(
            byte[] yuv_buf, int width, int height);
    private native static String
            DetectBarCode(byte[] preview_yuv_buf, int yuv_width, int yuv_height,
                          boolean is_portrait, int[] pos, boolean yuv_after_rotate, boolean is_auto_capture);
    /**
     * Holds the last detected code, or null after a failed detection or after getBarCode.
     */
    static String sBarCode;
    public static boolean FindExpressBill(
            byte[] preview_yuv_buf, int yuv_width, int yuv_height,
         boolean is_portrait, int[] pos, boolean yuv_after_rotate, boolean is_auto_capture) {
        String ret = DetectBarCode(preview_yuv_buf, yuv_width, yuv_height,
                is_portrait, pos, yuv_after_rotate, is_auto_capture);
        // A null from the native call means no code was found, and the stale value is cleared.
        if (ret != null) {
            sBarCode = ret;
            return true;
        } else {
            sBarCode = null;
            return false;
        }
    }

    public native static int InitEngine(Context ctx, String equip_model,
                                          String[] so_dirs, String so_sha1, byte[] sigdata);

    public native static int SetBarPos(int scale, int x1, int y1, int x2, int y2, int ori_width);

    public native static void Destroy();

    private native static int ProcessImage(
                byte[] rgb_buf, int width, int height, String image_path,
                int mode, int step);

    public interface CallBack {
        void onProgress(int progressCode, String[] lines, byte[] compressedImage);
    }

    /**
     * Always returns 0, and null lines are printed as "null".
     */
    public static int ProgressCallback(int progress_code, String[] lines, byte[] compressed_image) {
        System.out.println("ProgressCallback " + progress_code + " " +
                ((lines != null) ? Arrays.toString(lines) : null) );

        if (sCallBack != null) {
            sCallBack.onProgress(progress_code, lines, compressed_image);
        }

        return 0;
    }

    public static int RecognizeImage(
            byte[] rgb_buf, int width, int height, String image_path,
            int mode, int step, CallBack cb) {
        sCallBack = cb;
        int ret = ProcessImage(rgb_buf, width, height, image_path, mode, step);
        // After ProcessImage returns, ProgressCallback forwards nothing.
        sCallBack = null;
        return ret;
    }
    /**
     * A second call returns null until the next successful FindExpressBill.
     */
    public static String getBarCode(){
        String bar = sBarCode;
        sBarCode = null;
        return bar;
    }
}
