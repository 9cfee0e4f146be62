/*
 * Wraps an IFileEncryption with file-level policies and background execution. Synchronous methods
 * mostly delegate; fileEncrypt also deletes the source after success, and the one-argument variant
 * writes to srcFile plus ".aes" and then calls FileIO.FileReplace. The ByThread methods queue work
 * on a fixed pool of four threads. Each task times the operation, logs the milliseconds and, when
 * a Handler is given, posts a Message whose Bundle carries the mode, source path, a success flag
 * and, on success, the result path.
 */
package com.selvarel.fileEncrypt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class FileEncryption {

    private static final String TAG = "FileEncryption";

    //定义常量
    public static final int MOD_ENCRYPT = 0x01;             //多线程加密
    public static final int MOD_DECRYPT = 0x02;             //多线程解密
    public static final String KEY_MOD = "file.encryption.mod";              //加密模式名
    public static final String KEY_SRC_FILE = "file.encryption.srcfile";     //原文件名
    public static final String KEY_DEST_FILE = "file.encryption.destfile";   //目标文件名（加密后文件名、解密后文件名）
    /**
     * KEY_DEST_FILE is put only when KEY_STATE is true, so receivers should check the state first.
     */
    public static final String KEY_STATE = "file.encryption.state";          //加密结果状态

    private IFileEncryption iFileEncryption; //加解密类接口

    private ExecutorService executorService; //线程池

    public static final int MAX_THREAD_POOL = 4; //最大线程池



    public FileEncryption(IFileEncryption iFileEncryption) {
        this.iFileEncryption = iFileEncryption;
        //初始化线程池

        executorService = Executors.newFixedThreadPool(MAX_THREAD_POOL, new ThreadFactory() {
            private int index = 0;

            @Override
            public Thread newThread(Runnable r) {
                // Names threads CryptoSdkWorker-1, -2 and so on in the order the pool creates
                // them.
                index += 1;
                return new Thread(r, "CryptoSdkWorker-" + index);
            }
        });
    }

   public String bitMapEncryptFile(Bitmap bitmap, String destFile, Bitmap.CompressFormat compresseFormat, int qualitye) {
       return iFileEncryption.bitMapEncryptFile( bitmap,  destFile,  compresseFormat,  qualitye);
   }

    public String bytesEncryptFile(byte[] datasource,  String destFile) {
       return iFileEncryption.bytesEncryptFile( datasource,  destFile);
    }

    public String fileEncrypt(String srcFile, String destFile) {

        // The source is deleted only after the implementation reports success; on failure it stays
        // and null is returned.
        if (iFileEncryption.fileEncrypt(srcFile, destFile) != null) { //加密成功，删除源文件
            FileIO.fileDelete(srcFile); //删除源文件
        }else{
            destFile = null;
        }
        return destFile;
    }

    //destFile的操作（删除、添加后缀、重命名等操作需要自主操作）
    public String fileEncryptNotDeleteFile(String srcFile, String destFile) {
        return iFileEncryption.fileEncrypt(srcFile, destFile) == null ? null : destFile;
    }

    //无destFile默认覆盖原文件
    public String fileEncrypt(String srcFile) {
       // For example, photo.jpg is encrypted into photo.jpg.aes and the original is deleted by
       // fileEncrypt; FileReplace is then given both paths and its return value becomes the
       // result.
       String destFile = srcFile + ".aes";
        String EncryptFileName = fileEncrypt( srcFile,  destFile);
        if (EncryptFileName != null) {  //加密成功，重命名
            EncryptFileName = FileIO.FileReplace(srcFile,  destFile);
        }else{
            EncryptFileName = null;
        }
        return EncryptFileName;
    }

    public Bitmap fileDecryptBitmap(String encryptedFile) {
        return iFileEncryption.fileDecryptBitmap(encryptedFile);
    }

    public  byte[] fileDecryptBytes(String encryptedFile) {
        return iFileEncryption.fileDecryptBytes(encryptedFile);
    }

    public String fileDecrypt(String encryptedFile, String decryptedFile) {
        return iFileEncryption.fileDecrypt(encryptedFile, decryptedFile);
    }

    //==================================多线程加密=============================================
    public void fileEncryptByThread(String srcFile, String destFile, Handler handler){
          // Returns at once; the outcome is reported only through handler, and with a null handler
          // it is not reported at all.
          executorService.submit(new EncryptRunnable(srcFile, destFile, handler));
    }

    public void fileDecryptByThread(String encryptedFile, String decryptedFile, Handler handler){
        executorService.submit(new DecryptRunnable(encryptedFile, decryptedFile, handler));
    }


    /**
     * Calls the implementation's fileEncrypt directly, so unlike fileEncrypt(String, String) this
     * task never deletes the source file.
     */
    private class EncryptRunnable implements Runnable{
        private String src;
        private String dest;
        private Handler handler;
        public EncryptRunnable(String src, String dest, Handler handler){
            this.src = src;
            this.dest = dest;
            this.handler = handler;
        }
        @Override
        public void run() {
            long startTime=System.nanoTime();   //获取开始时间

            String destFile = iFileEncryption.fileEncrypt(src, dest);

            long endTime=System.nanoTime(); //获取结束时间
            long timeDuration = endTime-startTime;//时间差，单位是纳秒，1纳秒=0.000000001秒
            // Dividing nanoseconds by 1,000,000 gives whole milliseconds, e.g. 2,500,000 ns logs
            // 2.
            Log.e(TAG, "加密消耗时间：" + (timeDuration) / 1000000);

            if(handler != null){
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_MOD, MOD_ENCRYPT); //加密
                bundle.putString(KEY_SRC_FILE, src); //原文件名
                // An empty result string counts as failure, the same as null.
                if (destFile != null && !destFile.isEmpty()) {
                    bundle.putBoolean(KEY_STATE, true);
                    bundle.putString(KEY_DEST_FILE, destFile);
                } else {
                    bundle.putBoolean(KEY_STATE, false);
                }
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

    private class DecryptRunnable implements Runnable{
        private String src;
        private String dest;
        private Handler handler;
        public DecryptRunnable(String src, String dest, Handler handler){
            this.src = src;
            this.dest = dest;
            this.handler = handler;
        }
        @Override
        public void run() {
            long startTime=System.nanoTime();   //获取开始时间

            String destFile = iFileEncryption.fileDecrypt(src, dest);

            long endTime=System.nanoTime(); //获取结束时间
            long timeDuration = endTime-startTime;//时间差，单位是纳秒，1纳秒=0.000000001秒
            Log.e(TAG, "解密消耗时间：" + (timeDuration) / 1000000);

            if(handler != null){
                Message msg = new Message();
                Bundle bundle = new Bundle();
                // Same message layout as the encrypt task except for KEY_MOD, so one Handler can
                // receive both kinds of result.
                bundle.putInt(KEY_MOD, MOD_DECRYPT); //解密
                bundle.putString(KEY_SRC_FILE, src); //原文件名
                if (destFile != null && !destFile.isEmpty()) {
                    bundle.putBoolean(KEY_STATE, true);
                    bundle.putString(KEY_DEST_FILE, destFile);
                } else {
                    bundle.putBoolean(KEY_STATE, false);
                }
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }
}
