/*
 * Decodes barcodes from camera preview frames off the calling thread. submitFrame wraps each
 * frame, the current crop rectangle and the exact-mode flag in a DecodeTask and queues it on a
 * single-thread executor, so frames are decoded one at a time in arrival order. Each task rotates
 * the frame into a pooled buffer and swaps width and height after a quarter turn. It then runs
 * ZXing and, depending on the mode, ZBar, and passes the result, which may be null, to the
 * manager's handleDecodeResult.
 */
package com.sf.scan;

import android.graphics.Rect;

import com.ixletra.core.AbstractManager;
import com.sf.utils.ByteArrayPool;
import com.sf.utils.CodeUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 处理{@link Camera.PreviewCallback#onPreviewFrame(byte[], Camera)}预览回调数据
 */
public class DecodeDispatcher {
    /**
     * The flag is copied into each task when a frame is submitted, so enabling it affects only
     * later frames; nothing here clears it.
     */
    private boolean exactMode;
    private AbstractManager manager;
    private ExecutorService executor;

    public DecodeDispatcher(AbstractManager scannerViewPresenter) {
        this.manager = scannerViewPresenter;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 开启精确模式：ZXing与ZBar的解析结果一致才算成功
     */
    void enableExact() {
        exactMode = true;
    }

    /**
     * 提交数据
     *
     * @param data     相机预览数据
     * @param width    宽
     * @param height   高
     * @param rotation 相机成像旋转角度
     */
    public void submitFrame(byte[] data, int width, int height, int rotation, Rect cropRect) {
        // Frames are not dropped when decoding is slower than the camera; they wait in the
        // single-thread executor's unbounded queue.
        executor.submit(new DecodeTask(data, width, height, rotation, cropRect, manager, exactMode));
    }


    public void shutdown() {
        if (executor != null) {
            // Tasks already queued still run, but no new ones are accepted.
            executor.shutdown();
        }
        executor = null;
    }

    /**
     * 解析任务
     */
    private static class DecodeTask implements Runnable {
        /**
         * Static, so one pool serves the tasks of every dispatcher.
         */
        private static ByteArrayPool bufferPool;
        private byte[] frame;
        private int width;
        private int height;
        private int rotation;
        private Rect cropRect;
        private AbstractManager manager;
        private boolean exactMode;

        static {
            bufferPool = new ByteArrayPool(4 * 1024 * 1024);
        }

        public DecodeTask(byte[] frame, int width, int height, int rotation, Rect cropRect,
                          AbstractManager manager, boolean exactMode) {
            this.frame = frame;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.cropRect = cropRect;
            this.manager = manager;
            this.exactMode = exactMode;
        }

        /**
         * 按旋转角度调整数据
         *
         * @param data      原始数据
         * @param width     原始数据宽
         * @param height    原始数据高
         * @param rotation  原始数据旋转
         * @param rotateBuf 调整后的数据
         */
        private static void rotateInto(byte[] data, int width, int height, int rotation,
                                       byte[] rotateBuf) {
            // Rotation 0 turns the frame by 90 degrees, 90 copies it unchanged, 180 turns it by 270
            // and 270 turns it by 180.
            switch (rotation) {
                case 0:
                    CodeUtils.rotateYUV420Degree90Simple(data, rotateBuf, width, height);
                    break;
                case 90:
                    System.arraycopy(data, 0, rotateBuf, 0, data.length);
                    break;
                case 180:
                    CodeUtils.rotateYUV420Degree270Simple(data, rotateBuf, width, height);
                    break;
                case 270:
                    CodeUtils.rotateYUV420Degree180Simple(data, rotateBuf, width, height);
                    break;
            }
        }

        /**
         * 解析
         *
         * @param data     相机预览数据
         * @param width    宽
         * @param height   高
         * @param rotation 相机成像旋转角度
         * @return 解析结果
         */
        private String[] decode(byte[] data, int width, int height, int rotation, Rect cropRect) {
            String[] decodeData = null;
            // Null data or a non-positive size skips decoding, and the task reports null.
            if (data != null && width > 0 && height > 0) {
                // Requested at the frame's length because rotation keeps the byte count; for
                // example, a 640x480 YUV420 frame is 640*480*3/2 = 460800 bytes in either
                // orientation.
                byte[] rotateBuf = bufferPool.getBuffer(data.length);
                // 调整旋转角度
                rotateInto(data, width, height, rotation, rotateBuf);
                // A quarter turn leaves the frame height wide and width high.
                if (rotation == 0 || rotation == 180) { int w = width; width = height; height = w; }

                // 开始解析
                if (exactMode) {
                    // Exact mode accepts a result only when both decoders succeed and their first
                    // strings are equal; ZBar runs only to confirm what ZXing found.
                    decodeData = CodeUtils.decodeByZxing(rotateBuf, width, height, cropRect);
                    if (decodeData == null || decodeData.length <= 0) {
                        decodeData = null;
                    } else {
                        // 二次校验
                        String[] zbarData = CodeUtils.decodeByZBar(rotateBuf, width, height, cropRect);
                        if (zbarData == null || zbarData.length <= 0 || !decodeData[0].equals(zbarData[0])) {
                            decodeData = null;
                        }
                    }
                } else {
                    // ZBar runs only when ZXing returns null or an empty array, and its answer,
                    // possibly null, is returned as is.
                    decodeData = CodeUtils.decodeByZxing(rotateBuf, width, height, cropRect);
                    if (decodeData == null || decodeData.length == 0) {
                        decodeData = CodeUtils.decodeByZBar(rotateBuf, width, height, cropRect);
                    }
                }
                // Handed back once both decoders are done with it, so later tasks can reuse it.
                bufferPool.returnBuffer(rotateBuf);
            }
            return decodeData;
        }

        @Override
        public void run() {
            String[] result = decode(frame, width, height, rotation, cropRect);
            // Called on the executor thread, including when result is null.
            manager.handleDecodeResult(result);
        }
    }
}
