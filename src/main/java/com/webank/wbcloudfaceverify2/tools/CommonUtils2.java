/*
 * Static device and image helpers: converting dp to pixels, reading the system display size,
 * labelling the current network, checking Base64 round-trips, rotating NV21 camera frames, and
 * reading free memory and the device ID. The methods share no state. getScreenWidth and
 * getScreenHeight both go through getScreenRect, so each call re-reads the display metrics.
 */
package com.webank.wbcloudfaceverify2.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.webank.normal.tools.WLogger;

public class CommonUtils2 {

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel; for
        // example 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * scale + 0.5f);
    }

    public static Rect getScreenRect() {
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the system-level resources rather than a context's, which is why no Context
        // parameter is needed.
        dm = Resources.getSystem().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /**
     * 获取手机网络类型
     *
     * @param context Context
     * @return 网络类型字符串
     */
    public static String getNetworkType(Context context) {
        if (context == null) {
            WLogger.e("Utils", "传入的context为空！");
            return "";
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return "NETWORN_NONE";
        }

        NetworkInfo info = cm.getActiveNetworkInfo();

        // A missing or unavailable active network returns the none label before Wi-Fi or mobile is
        // looked at.
        if (info == null || !info.isAvailable()) {
            return "NETWORN_NONE";
        }

        // Wi-Fi is checked first, so a connected or connecting Wi-Fi wins over any mobile
        // connection.
        NetworkInfo netWorkInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netWorkInfo != null) {
            State state = netWorkInfo.getState();
            if (state != null
                    && (state == State.CONNECTED || state == State.CONNECTING)) {
                return "NETWORN_WIFI";
            }
        }
        netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netWorkInfo != null) {
            State state = netWorkInfo.getState();
            String type = netWorkInfo.getSubtypeName();
            if (state != null
                    && (state == State.CONNECTED || state == State.CONNECTING)) {
                // The generation comes from the active network's subtype code, while the default
                // branch falls back to the mobile network's subtype name. For example, an unlisted
                // subtype whose name is "WCDMA" still yields the 3G label, and any other name
                // yields the generic mobile label.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        // 2G
                        return "NETWORN_2G";
                    case 14:// TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case 15:// TelephonyManager.NETWORK_TYPE_HSPAP:
                        // 3G
                        return "NETWORN_3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        // 4G
                        return "NETWORN_4G";
                    default:
                        if (type.equalsIgnoreCase("TD-SCDMA")
                                || type.equalsIgnoreCase("WCDMA")
                                || type.equalsIgnoreCase("CDMA2000")) {
                            return "NETWORN_3G";
                        } else {
                            return "NETWORN_MOBILE";
                        }
                }
            }
        }
        // Reached when neither Wi-Fi nor mobile is connected or connecting.
        return "NETWORN_NONE";
    }

    /**
     * 验证base64为字符串
     *
     * @return true is base64
     */
    public static boolean isBase64(String base64) {
        // Decodes the input and re-encodes it with the same flags. The input counts as Base64 only
        // if the result equals it character for character. Input that makes decode throw
        // IllegalArgumentException leaves the result false.
        boolean ret = false;
        try {
            if (Base64.encodeToString(Base64.decode(base64, Base64.DEFAULT), Base64.DEFAULT).equals(base64))
            {
                ret = true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The input is a width*height Y plane followed by a width*height/2 interleaved chroma plane.
     * Copying the Y bytes in reverse order rotates the frame 180 degrees: a 2x2 plane a b / c d
     * becomes d c / b a. Chroma pairs are also taken from the end backwards, and each pair keeps
     * its own byte order so the interleaving stays valid. The output keeps the input's width and
     * height.
     */
    public static byte[] rotateNv21Mirror(final byte[] data, int imageWidth, int imageHeight)
    {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        int count = 0;
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            yuv[count++] = data[i];
        }
        i = imageWidth * imageHeight * 3 / 2 - 1;
        for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth
                * imageHeight; i -= 2) {
            yuv[count++] = data[i - 1];
            yuv[count++] = data[i];
        }
        return yuv;
    }

    /**
     * Rotates an NV21 frame 90 degrees counterclockwise, producing an image imageHeight wide and
     * imageWidth tall. Each output Y row is an input column read top to bottom, starting from the
     * rightmost column: a 2x2 plane a b / c d becomes b d / a c.
     */
    public static byte[] rotateNv21(final byte[] data, int imageWidth, int imageHeight)
    {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        int count = 0;
        for (i = imageWidth - 1; i >= 0; i--) {
            for (int j = 0; j < imageHeight; j++) {
                yuv[count] = data[j * imageWidth + i];
                count++;
            }
        }
        // Each chroma row holds imageWidth bytes as two-byte pairs. Columns are walked in pairs
        // from the right, so each output pair keeps its two bytes together and in their original
        // order.
        for (i = imageWidth - 1; i > 0; i = i - 2) {
            for (int j = 0; j < imageHeight / 2; j++) {
                yuv[count] = data[imageWidth * imageHeight + j * imageWidth
                        + (i - 1)];
                count++;
                yuv[count] = data[imageWidth * imageHeight + j * imageWidth
                        + i];
                count++;
            }
        }
        return yuv;
    }



    public static int getScreenWidth() {
        return getScreenRect().width();
    }

    public static int getScreenHeight() {
        return getScreenRect().height();
    }

    public static long getAvailableMemory(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        // availMem is reported in bytes.
        return outInfo.availMem;
    }

    /**
     * Returns the empty string when the telephony call throws, for example without the phone-state
     * permission. Otherwise it returns whatever getDeviceId gives.
     */
    public static String getImei(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch(Exception e) {
            WLogger.e("Utils", "get IMEI exception" + e.getMessage());
        }
        return imei;
    }
}
