/*
 * Lazily builds one process-wide manager holding a FileEncryption backed by AES with a fixed
 * passphrase, using double-checked locking on a volatile field.
 */
package com.selvarel.fileEncrypt;

/**
 * 文件加解密
 */
public class FileEncryptionManager {
    private static volatile FileEncryptionManager INSTANCE;
    public static boolean ocrPicFormat = true;
    private FileEncryption mFileEncryption;

    public static FileEncryptionManager getInstance() {
        if(INSTANCE == null) {
            synchronized (FileEncryptionManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FileEncryptionManager();
                }
            }
        }
        return INSTANCE;
    }

    private FileEncryptionManager(){
        try {
            // If the AES constructor throws, the error is printed and mFileEncryption stays null,
            // so getFileEncryption returns null and callers must check for it.
            mFileEncryption = new FileEncryption(
                    new AesFileEncryption("<FILE_ENCRYPTION_PASSWORD>"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @return 返回文件加解密管理类
     */
    public FileEncryption getFileEncryption() {
        return mFileEncryption != null ? mFileEncryption : null;
    }
}
