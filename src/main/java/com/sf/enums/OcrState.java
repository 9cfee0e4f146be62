package com.sf.enums;

/**
 * 识别图片保存与加密的结果
 */
public enum OcrState {
    SUCCESS,
    /**
     * Less than 4 MiB free on external storage.
     */
    NO_DISK_SPACE,
    SAVE_PICTURE_FAIL,
    ENCRYPTION_PICTURE_FAIL
}
