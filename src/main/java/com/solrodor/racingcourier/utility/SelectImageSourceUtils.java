package com.solrodor.racingcourier.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.solrodor.racingcourier.R;

import java.io.File;
import java.io.IOException;

/**
 * Picking a picture for the avatar: a camera/gallery chooser and the system crop screen. All
 * results come back to the fragment's onActivityResult under the request codes given.
 */
public class SelectImageSourceUtils {

    /** Edge in pixels of the square the crop screen returns. */
    private static final int CROP_SIZE = 300;

    /**
     * Creates the empty file name + ".jpg" in the app's external pictures folder, or in the cache
     * folder when there is no external storage.
     */
    public static File createTempImageFile(Context context, String name) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name + ".jpg");
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create " + file);
        }
        return file;
    }

    /**
     * Camera writes the photo into output (result takePhotoRequestCode); gallery returns the
     * picked image's URI as the result data (result galleryRequestCode). The dialog is not shown.
     */
    public static Dialog createSelectImageSourceDialog(final Fragment fragment, final File output,
                                                       final int takePhotoRequestCode, final int galleryRequestCode) {
        final Context context = fragment.getActivity();
        String[] items = {context.getString(R.string.select_image_source_camera),
                context.getString(R.string.select_image_source_gallery)};
        return new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (which == 0) {
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, IntentUtils.getShareableUri(context, output));
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            fragment.startActivityForResult(intent, takePhotoRequestCode);
                        } else {
                            intent = new Intent(Intent.ACTION_PICK);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            fragment.startActivityForResult(intent, galleryRequestCode);
                        }
                    }
                })
                .setNegativeButton(R.string.generic_dialog_cancel, null)
                .create();
    }

    /**
     * Opens the system crop screen on uri for a square of CROP_SIZE pixels, returned as a Bitmap
     * in the result's "data" extra.
     */
    public static void cropImageUri(Fragment fragment, Uri uri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("return-data", true);
        fragment.startActivityForResult(intent, requestCode);
    }
}
