package com.webank.wbcloudfaceverify2.ui;

import com.webank.wbcloudfaceverify2.tools.CountdownTimer;

/**
 * Lets the preview run for a while before face detection starts: when it runs out while the
 * status is still PREVIEW, the status moves on to FINDFACE.
 */
public class PreviewTimer extends CountdownTimer {
    private final FaceVerifyStatus status;

    public PreviewTimer(FaceVerifyStatus status, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.status = status;
    }

    public void startTimer() {
        start();
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (status.getCurrentStep() == FaceVerifyStatus.Step.PREVIEW) {
            status.setCurrentStep(FaceVerifyStatus.Step.FINDFACE);
        }
    }
}
