package com.webank.mbank.ocr.tools;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Screen size and the guide frames the capture screen draws and the recognizer crops to, in
 * screen pixels. Both frames have the card's shape (85.6 x 54 mm) and are centred.
 */
public class ScreenUtils {
    private static final float CARD_RATIO = 85.6f / 54f;

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The ID card is scanned on a landscape screen: the frame is 3/4 of the screen high, or 4/5
     * of its width when that is smaller.
     */
    public static Rect getIdCardFrameRect(Context context, Point screen) {
        int width = Math.min((int) (screen.y * 0.75f * CARD_RATIO), (int) (screen.x * 0.8f));
        return centred(screen, width, (int) (width / CARD_RATIO));
    }

    /**
     * The bank card is scanned on a portrait screen, lying across it: 85% of the screen wide.
     */
    public static Rect getBankCardFrameRect(Context context, Point screen) {
        int width = (int) (screen.x * 0.85f);
        return centred(screen, width, (int) (width / CARD_RATIO));
    }

    private static Rect centred(Point screen, int width, int height) {
        int left = (screen.x - width) / 2;
        int top = (screen.y - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
