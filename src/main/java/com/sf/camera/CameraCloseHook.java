package com.sf.camera;

import com.sf.utils.Logger;

/**
 * Called by CameraManager just before a camera is stopped and released.
 */
public class CameraCloseHook {

    public static void onClose() {
        Logger.d(CameraCloseHook.class.getSimpleName(), "camera closing");
    }
}
