/*
 * Tracks the current liveness-check step. Each setCurrentStep call records the step and calls the
 * matching StepListener method, so callers drive the flow by setting steps and react to them in
 * the listener. Entering PREVIEW or FINDFACE stamps previewStartTime, which getPreviewStartTime
 * returns. A PREVIEW step whose listener returns true also starts a PreviewTimer that is given
 * this object.
 */
package com.webank.wbcloudfaceverify2.ui;

import android.app.Activity;

import com.tencent.youtulivecheck.YoutuLiveCheck;
import com.webank.normal.tools.WLogger;

/**
 * 活体检测状态切换
 */

public class FaceVerifyStatus {
    private static final String TAG = "FaceVerifyStatus";

    private YoutuLiveCheck youtuLiveCheck;
    private Mode faceMode;
    private Step currentStep;

    private long previewStartTime;
    private StepListener stepListener;

    public FaceVerifyStatus(Activity context, Mode mode, StepListener stepListener) {
        this.youtuLiveCheck =YoutuLiveCheck.getInstance();
        this.faceMode = mode;
        this.stepListener = stepListener;
    }

    /**
     * 核身流程中的步骤
     */
    public enum Step {
        PREVIEW, FINDFACE, LIVEPREPARE, FACELIVE, UPLOAD, OUTOFTIME, ERROR, FINISHED
    }

    /**
     * 动作模式
     * REFLECTION表示反光模式
     */
    public enum Mode {
        REFLECTION//反射模式

    }


    /**
     * setCurrentStep中使用的回调
     */
    public interface StepListener {

        /**
         * setCurrentStep reads only the return value of onPreview, where true starts the preview
         * timer; the other return values are ignored.
         */
        boolean onPreview();

        boolean onFindFace();

        boolean onLivePrepare();

        boolean onFaceLive();

        boolean onUpload();

        boolean onOutOfTime();

        boolean onError();

        boolean onFinished();

    }

    /**
     * 获取当前步骤
     *
     * @return 当前步骤
     */
    public Step getCurrentStep() {
        return currentStep;
    }

    /**
     * 设置当前步骤
     *
     * @param step 当前步骤
     */
    public void setCurrentStep(Step step) {
        // With no listener the step is not recorded either, so getCurrentStep keeps its previous
        // value, which is null before any successful set.
        if (stepListener == null) {
            WLogger.d(TAG, "setCurrentStep mInterface == null error!");
            return;
        }
        currentStep = step;
        switch (step) {
            case PREVIEW:
                previewStartTime = System.currentTimeMillis();
                WLogger.i(TAG, "Preview start at " + previewStartTime);

                // The timer is started only when the listener accepts the preview by returning
                // true.
                if (stepListener.onPreview()) {
                    PreviewTimer previewTimer = new PreviewTimer(this, 2000, 1000);
                    previewTimer.startTimer();
                }
                break;
            case FINDFACE:
                // FINDFACE overwrites previewStartTime, so from then on getPreviewStartTime
                // returns the find-face start rather than the preview start.
                previewStartTime = System.currentTimeMillis();
                WLogger.i(TAG, "FINDFACE start at " + previewStartTime);
                stepListener.onFindFace();
                break;
            case LIVEPREPARE:
                stepListener.onLivePrepare();
                break;
            case FACELIVE:
                WLogger.e(TAG,"setCurrentStep ThreadName = "+Thread.currentThread().getName());
                stepListener.onFaceLive();
                break;
            case UPLOAD:
                stepListener.onUpload();
                break;
            case OUTOFTIME:
                stepListener.onOutOfTime();
                break;
            case ERROR:
                stepListener.onError();
                break;
            case FINISHED:
                stepListener.onFinished();
                break;
        }

    }


    public long getPreviewStartTime() {
        return previewStartTime;
    }


}
