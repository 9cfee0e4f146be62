package com.webank.wbcloudfaceverify2.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * 图片高斯模糊工具类
 *
 */
public class BitmapBlurUtils {
    /**
     * 对底图进行高斯模糊
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap){
        //Let's create an empty bitmap with the same size of the bitmap we want to blur
        Bitmap outBitmap = null;


        // Blurring runs on a copy scaled to 40% per side, so the result is smaller than the input:
        // a 1000x2000 bitmap comes back as 400x800.
        final float BITMAP_SCALE = 0.4f;
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25 only.
        final float BLUR_RADIUS = 6f;

        int w = Math.round(bitmap.getWidth() * BITMAP_SCALE);
        int h = Math.round(bitmap.getHeight() * BITMAP_SCALE);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
        // Copying the scaled bitmap gives a target of the same size and config; copyTo overwrites
        // all its pixels.
        outBitmap = Bitmap.createBitmap(inputBitmap);

        //Instantiate a new Renderscript
        RenderScript rs = RenderScript.create(context);

        //Create an Intrinsic Blur Script using the Renderscript
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs,
                Element.U8_4(rs));

        //Create the Allocations (in/out) with the Renderscript and the in/out bitmaps
        Allocation allIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);

        //Set the radius of the blur
        blurScript.setRadius(BLUR_RADIUS);

        //Perform the Renderscript
        blurScript.setInput(allIn);
        // Reads from allIn and writes into allOut; both allocations are the same size.
        blurScript.forEach(allOut);

        //Copy the final bitmap created by the out Allocation to the outBitmap
        allOut.copyTo(outBitmap);
        allIn.destroy();
        allOut.destroy();
        blurScript.destroy();
        rs.destroy();
        return outBitmap;
    }
}
