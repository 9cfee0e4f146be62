package com.sf.camera;

/**
 * 聚焦模式
 */
public enum FocusMode {
    /**
     * 连续聚焦, done by the camera itself
     */
    FOCUS_MODE_CONTINUOUS,
    /**
     * 周期聚焦: autoFocus is requested again every focus period
     */
    FOCUS_MODE_PERIOD
}
