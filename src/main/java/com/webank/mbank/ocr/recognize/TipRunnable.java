/*
 * When run, sets a caller-chosen tip text on the recognizer's preview mask view; the text is fixed
 * at construction.
 */
package com.webank.mbank.ocr.recognize;

class TipRunnable implements Runnable {

    final DecodeHandler recognizer;
    final String tipText;

    TipRunnable(DecodeHandler recognizer, String tipText) {
        this.recognizer = recognizer;
        this.tipText = tipText;
    }

    @Override
    public void run() {
        recognizer.previewMaskView.setTipInfo(tipText);
    }
}
