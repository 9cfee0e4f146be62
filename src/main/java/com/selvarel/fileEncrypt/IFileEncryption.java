/*
 * Declares encrypting a source file, a bitmap compressed at a given format and quality, or a byte
 * array into destFile, and decrypting an encrypted file to a file, bytes or bitmap.
 */
package com.selvarel.fileEncrypt;

import android.graphics.Bitmap;

/**
 * 加解密类接口: 各方法成功时返回目标文件名（或数据），失败时返回 null
 */
public interface IFileEncryption {

    String fileEncrypt(String srcFile, String destFile);

    String bitMapEncryptFile(Bitmap bitmap, String destFile, Bitmap.CompressFormat compresseFormat, int qualitye);

    String bytesEncryptFile(byte[] datasource, String destFile);

    byte[] fileDecryptBytes(String encryptedFile);

    Bitmap fileDecryptBitmap(String encryptedFile);

    String fileDecrypt(String encryptedFile, String decryptedFile);
}
