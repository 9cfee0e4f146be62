/*
 * Turns native scanner progress into main-thread callbacks: a preview bitmap, a JSON result and a
 * save outcome. The save outcome comes after a background JPEG encode and encryption and is also
 * broadcast within the app. One process-wide instance shares the Callback and the last output path
 * across calls. getResult attaches a scanner callback for a task, and handleProgress reacts by
 * state. Each JSON result is reported with the output path of the latest state-0 frame that
 * carried raw pixels.
 */
package com.sf.ocr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.selvarel.fileEncrypt.FileEncryptionManager;
import com.pelrofen.nativelib.ExpScanner;
import com.sf.enums.OcrState;
import com.sf.ocr.engine.ExpressJobManager;
import com.sf.utils.DisplayUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * 识别结果获取回调
 *
 */
public class OcrResult {
    private Handler handler;
    private Context context;
    private String outputPath;
    private Callback callback;
    private static OcrResult instance;
    public static final String ENCRYPTED_PHOTO_PATH = "encrypted_photo_path";
    public static final String SRC_PHOTO_PATH = "src_photo_path";
    public static final String BARCODE = "barcode";
    public static final String SUCCESS = "success";
    public static final String ACTION_ENCRYPT_COMPLETE = "com.sf.ocr.intent.action.ENCRYPT_COMPLETE";

    private OcrResult(Context context) {
        // The application context is kept so the singleton does not hold an activity. The Handler
        // on the main looper moves all Callback calls to the UI thread.
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
    }

    private void handleProgress(int state, final String[] data, byte[] image) {
        // Negative states and empty data are ignored. State 0 carries an image path and optional
        // raw pixels, state 1 carries a JSON string, and other states do nothing.
        if (state >= 0 && data != null && data.length != 0) {
            if (state == 0) {
                // Replaces every occurrence of tif, not only the extension: /a/sf12.tif becomes
                // /a/sf12.jpg.
                final String imagePath = data[0].replace("tif", "jpg");
                final Bitmap bitmap;
                if ((data.length == 2) && (image != null)) {
                    // data[1] is width,height, for example 640,480. image must then hold at least
                    // width*height*4 bytes for ARGB_8888, or copyPixelsFromBuffer throws.
                    String[] size = data[1].split(",");
                    final int width = Integer.valueOf(size[0]).intValue();
                    final int height = Integer.valueOf(size[1]).intValue();
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(image));
                    // Overwrites the shared path that later state-1 JSON results report.
                    outputPath = buildOutputPath(imagePath);
                    // The bytes are encoded and encrypted off the main thread. The task keeps the
                    // callback as it is now, so removeCallback does not stop its
                    // pictureSaveComplete.
                    new OcrResult.EncryptPictureTask(context, image, width, height, imagePath, 60, outputPath, callback).execute(new Void[0]);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of each side, which is one sixteenth of the pixels. A
                    // missing file gives null and no callback.
                    options.inSampleSize = 4;
                    bitmap = BitmapFactory.decodeFile(imagePath, options);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is read when the post runs, so removeCallback before then
                        // suppresses delivery.
                        if ((bitmap != null) && (callback != null)) {
                            callback.callbackBitmap(bitmap);
                        }
                    }
                });
            } else if (state == 1) {
                final String json = data[0];
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((json != null) && (callback != null)) {
                            // outputPath comes from the most recent state-0 frame with pixels, or
                            // is null if none has arrived yet.
                            callback.callbackJson(json, outputPath);
                        }
                    }
                });

            }
        }
    }

    private static void sendEncryptBroadcast(Context context, String srcPhotoPath, String encryptedPhotoPath, boolean success) {
        Intent intent = new Intent(ACTION_ENCRYPT_COMPLETE);
        intent.putExtra(SRC_PHOTO_PATH, srcPhotoPath);
        intent.putExtra(ENCRYPTED_PHOTO_PATH, encryptedPhotoPath);
        intent.putExtra(BARCODE, extractBarcode(srcPhotoPath));
        intent.putExtra(SUCCESS, success);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    // File name without directory and extension, with every "sf" removed
    private static String extractBarcode(String path) {
        // Requires a dot after the last separator; for example, /a/sf123.jpg gives sf123, then
        // 123.
        String name = path.substring(path.lastIndexOf(File.separator) + 1, path.lastIndexOf("."));
        return name.replace("sf", "");
    }
    /**
     * The context is used only by the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized OcrResult getInstance(Context context) {
        if (instance == null) {
            synchronized (OcrResult.class) {
                if (instance == null) {
                    instance = new OcrResult(context);
                }
            }
        }
        return instance;
    }

    /**
     * @param taskId 任务标识
     * @param cb     结果回调
     */
    public void getResult(long taskId, final OcrResult.Callback cb) {
        // Replaces the callback for every attached task, since all progress reads this one field.
        this.callback = cb;
        ExpressJobManager.getInstance().attachCallback(taskId, new ExpScanner.CallBack() {
            @Override
            public void onProgress(int state, String[] results, byte[] args) {
                handleProgress(state, results, args);
            }
        });
    }

    public void removeCallback() {
        // Bitmap and JSON deliveries posted later check this field and are dropped. System.gc
        // below only requests a collection.
        callback = null;
        try {
            System.gc();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * For example, /a/sf123.jpg gives /a/sf_123_ followed by a random UUID and .jpg, so repeated
     * frames for one barcode get distinct files.
     */
    private String buildOutputPath(String imagePath) {
        String directory = imagePath.substring(0, imagePath.lastIndexOf(File.separator));
        String barcode = extractBarcode(imagePath);
        StringBuilder sb = new StringBuilder(directory);
        sb.append(File.separator).append("sf_").append(barcode).append("_").append(UUID.randomUUID()).append(".jpg");
        return sb.toString();
    }

    public interface Callback {
        void callbackBitmap(Bitmap bitmap);

        void callbackJson(String json, String imgPath);

        void pictureSaveComplete(OcrState ocrState, String srcPhotoPath, String encryptedPhotoPath, String barcode);

    }

    /**
     * Encodes the raw frame to a JPEG at srcPath on a background thread and encrypts it to
     * encryptedPath. It then broadcasts and reports the outcome on the main thread.
     */
    private static class EncryptPictureTask extends AsyncTask<Void, Void, OcrState> {
        private String encryptedPath;
        private String srcPath;
        private byte[] data;
        private int height;
        private int width;
        private int quality;
        private Context context;
        private Callback callback;

        EncryptPictureTask(Context context, byte[] data, int width, int height, String srcPath, int quality, String encryptedPath, Callback callback) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.srcPath = srcPath;
            this.quality = quality;
            this.encryptedPath = encryptedPath;
            this.context = context;
            this.callback = callback;
        }

        protected OcrState encryptPicture(Void... params) {
            // 4194304 is 4 × 1024 × 1024; below it, nothing is written.
            if (DisplayUtils.getAvailableStorageSize() < 4194304L) {
                return OcrState.NO_DISK_SPACE;
            }

            OcrState ocrState = OcrState.SAVE_PICTURE_FAIL;
            File srcFile = new File(srcPath);
            // A negative native return, or no file at srcPath, leaves SAVE_PICTURE_FAIL.
            if (0 <= ExpScanner.EncodeToJpeg(data, width, height, srcPath, quality) && srcFile.exists()) {
                String encryptedPath = FileEncryptionManager.getInstance().getFileEncryption().fileEncrypt(srcPath, this.encryptedPath);
                File encryptedFile = new File(this.encryptedPath);
                // Success needs both a non-null returned path and a file at the requested path.
                if (encryptedPath != null && encryptedFile.exists()) {
                    ocrState = OcrState.SUCCESS;
                } else {
                    ocrState = OcrState.ENCRYPTION_PICTURE_FAIL;
                }
            }
            return ocrState;
        }

        protected void onEncryptFinished(OcrState result) {
            // The broadcast goes out for every outcome, with success true only for SUCCESS, before
            // the callback sees the state.
            OcrResult.sendEncryptBroadcast(this.context, this.srcPath, this.encryptedPath, result == OcrState.SUCCESS);
            if (callback != null) {
                callback.pictureSaveComplete(result, this.srcPath, this.encryptedPath, OcrResult.extractBarcode(this.srcPath));
            }
        }

        @Override
        protected OcrState doInBackground(Void... params) {
            return encryptPicture(params);
        }

        @Override
        protected void onPostExecute(OcrState result) {
            onEncryptFinished(result);
        }
    }
}
