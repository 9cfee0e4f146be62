/*
 * Implements IFileEncryption with AES: a text passphrase becomes a 128-bit key, and one encrypt
 * and one decrypt Cipher are built from it once in the constructor. Every public method routes
 * through four synchronized helpers that either stream through the ciphers or run doFinal on a
 * whole byte array. On API 24 and up the key comes from PBKDF2 with a constant salt, and below
 * that from a SHA1PRNG seeded with the passphrase. Public methods catch failures, log them and
 * return null instead of the destination path or bytes.
 */
package com.selvarel.fileEncrypt;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesFileEncryption implements IFileEncryption {

    private static final String TAG = "AesFileEncryption";

    public final static String ALGORITHM = "AES";
    /**
     * Key length in bits, used both as the KeyGenerator size and as the PBKDF2 output length, so
     * both paths give a 16-byte key.
     */
    public final static int SECRETKEY_LEN = 128;

    /**
     * Set by one of the init methods; if derivation fails it stays null, and initCipher's init
     * calls then throw, so construction fails.
     */
    private SecretKeySpec mKey;
    // One cipher pair serves every thread of FileEncryption's pool; each use holds this object's lock.
    private Cipher mEncryptCipher; //加密工具类
    private Cipher mDecryptCipher; //解密工具类

    public AesFileEncryption(String secretKey) throws Exception {
        // The API level picks the key derivation: 24 and up uses PBKDF2, older devices use the
        // seeded SHA1PRNG path.
        if (Build.VERSION.SDK_INT >= 24) {
            initAESKey1(secretKey);
        } else {
            initAESKey(secretKey);
        }


        // Must run after the key is set, since both ciphers are initialized with mKey.
        initCipher();
    }

    @Override
    public String fileEncrypt(String srcFile, String destFile) {
        // Returns destFile on success and null on any failure; the source stream is closed in
        // finally either way.
        InputStream in = null;
        try {
            in = new FileInputStream(srcFile);
            doEncryptToFile(in, destFile);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            destFile = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return destFile;
    }


    @Override
    public String bitMapEncryptFile(Bitmap bitmap, String destFile, Bitmap.CompressFormat compresseFormat, int qualitye) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // compress writes the encoded image into memory first; a false result skips encryption and
        // returns null.
        if(bitmap.compress(compresseFormat, qualitye, baos)) {
            InputStream in = new ByteArrayInputStream(baos.toByteArray());
            try {
                doEncryptToFile(in, destFile);
                // in wraps a byte array, so its close has no effect and skipping it on the failure
                // path loses nothing.
                in.close();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                destFile = null;
            }
        } else {
            Log.e(TAG, "bitmap创建 OutputStream失败");
            destFile = null;
        }
        return destFile;
    }

    @Override
    public String bytesEncryptFile(byte[] datasource, String destFile) {
        try {
            byte[] encryptBytes = doEncryptToBytes(datasource); //直接用cipher整体加密
            // Returns whatever saveFileByBytes returns, not destFile itself.
            return FileIO.saveFileByBytes(encryptBytes, destFile);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            destFile = null;
        }
        return destFile;
    }

    @Override
    public byte[] fileDecryptBytes(String encryptedFile) {
        // Loads the whole file into memory and decrypts it in one doFinal call; a wrong key or bad
        // padding throws and yields null.
        byte[] decryptByte = null;
        try {
            byte[] byte1 = FileIO.loadFile2Bytes(encryptedFile); //获取byte
            decryptByte = doDecryptToBytes(byte1);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            decryptByte = null;
        }
        return decryptByte;
    }

    @Override
    public Bitmap fileDecryptBitmap(String encryptedFile) {
        byte[] decryptByte = fileDecryptBytes(encryptedFile); //获取byte
        // A null from fileDecryptBytes is passed on unchanged to getBitmapFromByte.
        Bitmap bitmap = FileIO.getBitmapFromByte(decryptByte);
        return bitmap;
    }

    @Override
    public String fileDecrypt(String encryptedFile, String decryptedFile) {
        try {
            doDecryptFile(encryptedFile, decryptedFile);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            decryptedFile = null;
        }
        return decryptedFile;
    }


    //===========================内部使用=============================
    private synchronized void doEncryptToFile(InputStream in, String destFile) throws Exception {
        OutputStream out = null;
        CipherInputStream cin = null;
        try {
            out = new FileOutputStream(destFile);
            // Bytes read from cin are encrypted
            cin = new CipherInputStream(in, mEncryptCipher);
            // Read the encrypted bytes and write them to out
            byte[] bytes = new byte[1024];
            int len;
            // At the end of input, CipherInputStream runs doFinal and returns the padded last
            // block from read, so the loop writes it before stopping.
            while ((len = cin.read(bytes)) > 0) {
                out.write(bytes, 0, len);
                out.flush();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (cin != null) {
                // Closing cin also closes in, so the caller's own close of in afterwards is
                // redundant but harmless.
                cin.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    private synchronized void doDecryptFile(String encryptedFile, String decryptedFile) throws Exception {

        InputStream in = null;
        OutputStream out = null;
        CipherOutputStream cos = null;

        try {
            in = new FileInputStream(encryptedFile);
            out = new FileOutputStream(decryptedFile);

            cos = new CipherOutputStream(out, mDecryptCipher);

            // Read the encrypted bytes and write them decrypted to out
            int len;
            byte[] buf = new byte[1024];
            // Only -1 ends the loop; a zero-length read just writes nothing.
            while ((len = in.read(buf)) >= 0) {
                System.out.println();
                cos.write(buf, 0, len);
                cos.flush();
            }

        } catch (IOException e) {

            e.printStackTrace();
            throw e;
        } finally {
            if (cos != null) {
                // Closing cos runs the decrypt cipher's doFinal and writes the last block, so it
                // must close before out or the tail of the plaintext would not reach the file.
                cos.close();
            }
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }

        }

    }


    private synchronized byte[] doEncryptToBytes(byte[] datasource) throws Exception {
        // doFinal handles the whole array and returns the cipher to its initialized state, so the
        // shared cipher is ready for the next call.
        return mEncryptCipher.doFinal(datasource);
    }

    private synchronized byte[] doDecryptToBytes(byte[] v) throws Exception {
        return mDecryptCipher.doFinal(v);
    }


    @SuppressLint("TrulyRandom")
    private void initAESKey(String secretKey) {
        try {
            // 密钥生成器
            KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);

            //用安全随机数种子来创建随机数
            SecureRandom sr;
            // From API 17 the generator is requested from the "Crypto" provider by name; seeding
            // it before any output is what makes the same passphrase give the same key. If the
            // provider is absent, the exception is logged and mKey stays null.
            if (Build.VERSION.SDK_INT >= 17) {
                sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            } else {
                sr = SecureRandom.getInstance("SHA1PRNG");
            }
            //根据种子密钥生成
            sr.setSeed(secretKey.getBytes());
            //初始化密钥生成器
            kgen.init(SECRETKEY_LEN, sr);
            //生成密钥对象
            SecretKey skey = kgen.generateKey();
            //生成密钥字节数组
            byte[] codeFormat = skey.getEncoded();
            //初始化密钥材料
            mKey = new SecretKeySpec(codeFormat, ALGORITHM);

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (NoSuchProviderException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    @SuppressLint("TrulyRandom")
    private void initAESKey1(String secretKey) {
        try {
            // Any derivation failure is printed and leaves mKey null, so initCipher then throws
            // from the constructor.
            byte[] codeFormat = generateAESKey(secretKey);
            mKey = new SecretKeySpec(codeFormat, ALGORITHM);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * outputKeyLength is in bits; with SECRETKEY_LEN of 128 and 1000 iterations of HMAC-SHA1,
     * getEncoded returns 16 bytes.
     */
    private byte[] generateKey(char[] passphraseOrPin, int outputKeyLength, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        int iterations = 1000;
        KeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt, iterations, outputKeyLength);
        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
        return secretKey.getEncoded();
    }

    private byte[] generateAESKey(String secretKey) throws Exception {
        // The salt is the same constant on every call, so one passphrase always maps to the same
        // key and files written earlier can be decrypted later.
        return generateKey(secretKey.toCharArray(), SECRETKEY_LEN, "android-salt".getBytes());
    }


    private void initCipher() throws Exception {
        // "AES" alone leaves mode and padding to the provider default; both ciphers use the same
        // string, so decryption matches encryption.
        mEncryptCipher = Cipher.getInstance(ALGORITHM);
        mEncryptCipher.init(Cipher.ENCRYPT_MODE, mKey);

        mDecryptCipher = Cipher.getInstance(ALGORITHM);

        mDecryptCipher.init(Cipher.DECRYPT_MODE, mKey);


    }

}
