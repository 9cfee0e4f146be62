/*
 * Callback that receives two bitmaps, a frame and a best picture.
 */
package com.webank.wbcloudfaceverify2.listerners;

import android.graphics.Bitmap;

public interface WbCloudFacePicListner {

    void onFinish(Bitmap bitmap, Bitmap bestPic);

}
