package com.selvarel.fileEncrypt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for file I/O and bitmap decoding. IOExceptions are printed and, except for a
 * failed write in saveFileByBytes, swallowed rather than rethrown.
 */
public class FileIO {
    public static String saveFileByBytes(byte[] bytes, String filepath) throws Exception {
        File file = new File(filepath);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The path is returned only when the write succeeded.
        return filepath;
    }

    /**
     * Returns null when the file cannot be opened, because the output stream is only created after
     * the stream opens.
     */
    public static byte[] loadFile2Bytes(String filepath) throws Exception {
        byte[] buffer = null;
        File file = new File(filepath);
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();

            int n = 0;
            long L = file.length();
            // The read buffer is sized to the file's length; what was read is collected in
            // byteArrayOutputStream. An empty file reads nothing.
            buffer = new byte[(int) L];
            while ((n = fileInputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return byteArrayOutputStream == null ? null : byteArrayOutputStream.toByteArray();
    }

    public static Bitmap getBitmapFromByte(byte[] tmp_bt_file) {
        Bitmap bt_file = null;

        // Null input gives a null Bitmap. BitmapFactory also returns null for bytes it cannot
        // decode.
        if (tmp_bt_file != null) {
            bt_file = BitmapFactory.decodeByteArray(tmp_bt_file, 0, tmp_bt_file.length);
        }

        return bt_file;
    }

    /**
     * The file at oldPath is deleted only when newPath exists. If newPath is absent, the old file
     * is kept and null is returned.
     */
    public static String FileReplace(String oldPath, String newPath) {
        File oldfile = new File(oldPath);
        File newfile = new File(newPath);
        if (oldfile.exists() && newfile.exists()) {
            oldfile.delete();
        }
        if (newfile.exists()) {
            newfile.renameTo(oldfile);
            return oldPath;
        }
        return null;

    }

    public static boolean fileDelete(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        // A file that does not exist counts as deleted.
        return true;
    }
}
