package com.webank.mbank.ocr.recognize;

import android.graphics.Point;

/**
 * Gives the size of the preview frames in pixels, x = width, y = height.
 */
interface PreviewSource {
    Point getCameraResolution();
}
