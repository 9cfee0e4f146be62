/*
 * Runs the native express-bill scanner on camera frames away from the calling thread. Each
 * decodeFrame call queues a DecodeTask on one worker thread. The task scans the frame, hands the
 * detected box positions to OcrManager for drawing, and then reports a SimpleOcrResult, or null,
 * back to the same manager. A barcode hit counter shared by all tasks decides when a frame is
 * handed to ExpressJobManager as a job.
 */
package com.sf.ocr;

import com.pelrofen.nativelib.ExpScanner;
import com.sf.ocr.engine.ExpressJobManager;
import com.sf.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OcrFrameDecoder {

    private static final String TAG = OcrFrameDecoder.class.getSimpleName();
    /**
     * A single worker thread, so tasks run one at a time in submission order and never update the
     * static hit counter at the same moment.
     */
    private ExecutorService executor;
    private OcrManager ocrManager;

    public OcrFrameDecoder(OcrManager ocrManager) {
        this.ocrManager = ocrManager;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Tasks already queued still run after shutdown. Because executor is then null, decodeFrame
     * must not be called again.
     */
    public void shutdown() {
        if (executor != null) executor.shutdown();
        executor = null;
    }

    public void decodeFrame(byte[] data, int width, int height, int orientation) {
        executor.submit(new DecodeTask(data, width, height, orientation, ocrManager));
    }

    private static class DecodeTask implements Runnable {

        private byte[] data;
        private int width;
        private int height;
        private int orientation;
        private int mode = 1;
        private OcrManager manager;

        /**
         * Static, so it counts across tasks. A frame without a barcode leaves it unchanged, and
         * only an accepted frame resets it.
         */
        private static int hitCount;

        public DecodeTask(byte[] data, int width, int height, int orientation, OcrManager ocrManager) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.manager = ocrManager;
        }

        private SimpleOcrResult decodeFrame(byte[] data, int width, int height, int orientation) {
            SimpleOcrResult ocrResult = null;
            if (data != null && width > 0 && height > 0) {
                int[] vArrayPixels = new int[40];
                ExpScanner.FindExpressBill(data, width, height, true, vArrayPixels, false, true);
                String barCode = ExpScanner.getBarCode();
                Logger.log(TAG, "barCode=" + barCode);
                manager.showResult(vArrayPixels, false, width, height);
                if (barCode != null) {
                    // Mode is 1 for every task here. For example, a value of 125 at index 8 is
                    // accepted on the second hit, while a value of 90 needs the eighth.
                    hitCount++;
                    // The lower the value at index 8, the more hits are needed before accepting
                    if ((mode == 1 && hitCount >= 8 && vArrayPixels[8] >= 80)
                            || (mode == 1 && hitCount >= 4 && vArrayPixels[8] >= 100)
                            || (mode == 1 && hitCount >= 2 && vArrayPixels[8] >= 120)
                            || (mode == 0 && hitCount >= 4) || mode == 2) {
                        long jobId = ExpressJobManager.getInstance().addJob(data, width, height,
                                mode == 0 ? 0 : 1);
                        ocrResult = new SimpleOcrResult(barCode, jobId);
                        hitCount = 0;
                    }
                }
            }
            return ocrResult;
        }

        @Override
        public void run() {
            SimpleOcrResult result = decodeFrame(data, width, height, orientation);
            // The manager is called even when the result is null.
            manager.handleDecodeResult(result);
        }
    }
}
