package com.sf.utils;

import android.content.Context;
import android.os.Environment;
import android.view.Surface;
import android.view.WindowManager;

/**
 * 屏幕与存储工具
 */
public class DisplayUtils {

    /**
     * @return the rotation of the default display in degrees: 0, 90, 180 or 270
     */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * @return bytes free for this app on external storage, where the OCR pictures are written
     */
    public static long getAvailableStorageSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
