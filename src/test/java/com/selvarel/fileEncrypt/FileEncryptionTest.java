/*
 * Tests the FileEncryption instance from the FileEncryptionManager singleton against files in a
 * JUnit temporary folder under Robolectric. It covers in-place encryption with decryption to bytes
 * and to a new file, many concurrent fileEncryptByThread calls reporting to a main-looper Handler,
 * a failed write and an empty input. Frames.await runs the main looper, so the Handler's messages
 * arrive while the test waits.
 */
package com.selvarel.fileEncrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sf.Frames;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileEncryptionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encryptsAFileInPlaceAndDecryptsItBack() throws Exception {
        FileEncryption encryption = FileEncryptionManager.getInstance().getFileEncryption();
        assertNotNull(encryption);
        byte[] plain = new byte[5000];
        // The byte is truncated, so the data varies; for example, i = 9 gives 279, stored as 23.
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 31);
        File file = folder.newFile("waybill.jpg");
        Files.write(file.toPath(), plain);

        // The one-argument form returns the same path, so the file is encrypted in place.
        assertEquals(file.getPath(), encryption.fileEncrypt(file.getPath()));
        byte[] stored = Files.readAllBytes(file.toPath());
        // Only the first 5000 stored bytes are compared, since the ciphertext may be longer than
        // the plaintext.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(stored, plain.length)));
        assertFalse(new File(file.getPath() + ".aes").exists());

        assertArrayEquals(plain, encryption.fileDecryptBytes(file.getPath()));
        File out = new File(folder.getRoot(), "plain.jpg");
        assertEquals(out.getPath(), encryption.fileDecrypt(file.getPath(), out.getPath()));
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
    }

    /** Files encrypted at once on the pool's threads each decrypt back to their own bytes. */
    @Test
    public void filesEncryptedTogetherOnThePoolDecryptBack() throws Exception {
        FileEncryption encryption = FileEncryptionManager.getInstance().getFileEncryption();
        List<Message> done = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles the original once
                // handleMessage returns.
                done.add(Message.obtain(msg));
            }
        };
        // 200 buffers of 1000 bytes each, each filled from Random seeded with its index, so every
        // file is different and reproducible.
        byte[][] plain = new byte[200][1000];
        for (int n = 0; n < plain.length; n++) {
            new Random(n).nextBytes(plain[n]);
            File file = folder.newFile("photo" + n + ".jpg");
            Files.write(file.toPath(), plain[n]);
            // Each source goes to a sibling target with ".aes" appended.
            encryption.fileEncryptByThread(file.getPath(), file.getPath() + ".aes", handler);
        }
        // Waits until one message per file has arrived, within Frames.await's limit.
        assertTrue(Frames.await(() -> done.size() == plain.length));
        for (int n = 0; n < plain.length; n++) {
            // Messages are checked by arrival order, so each must report KEY_STATE true whichever
            // file it belongs to.
            assertTrue(done.get(n).getData().getBoolean(FileEncryption.KEY_STATE));
            assertArrayEquals(plain[n], encryption.fileDecryptBytes(new File(folder.getRoot(), "photo" + n + ".jpg.aes").getPath()));
        }
    }

    @Test
    public void aFailedEncryptionKeepsTheSource() throws Exception {
        File file = folder.newFile("waybill.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The parent directory "missing" is never created, so the target cannot be written.
        String unwritable = new File(folder.getRoot(), "missing/waybill.aes").getPath();
        assertNull(FileEncryptionManager.getInstance().getFileEncryption().fileEncrypt(file.getPath(), unwritable));
        assertTrue(file.exists());
    }

    @Test
    public void anEmptyFileIsNoCipherTextAndReadingItEnds() throws Exception {
        // A zero-length input is accepted as either a null or an empty result.
        File empty = folder.newFile("empty.aes");
        byte[] read = FileEncryptionManager.getInstance().getFileEncryption().fileDecryptBytes(empty.getPath());
        assertTrue(read == null || read.length == 0);
    }
}
