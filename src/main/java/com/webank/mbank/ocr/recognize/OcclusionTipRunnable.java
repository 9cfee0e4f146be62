/*
 * Shows a fixed tip on the recognizer's preview mask view asking the user to avoid blocking the
 * card or causing glare.
 */
package com.webank.mbank.ocr.recognize;

class OcclusionTipRunnable implements Runnable {

    final DecodeHandler recognizer;

    OcclusionTipRunnable(DecodeHandler recognizer) {
        this.recognizer = recognizer;
    }

    @Override
    public void run() {
        recognizer.previewMaskView.setTipInfo("请勿遮挡或反光");
    }
}
