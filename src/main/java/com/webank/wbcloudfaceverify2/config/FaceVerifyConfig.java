/*
 * Keeps process-wide verification switches in one lazily created singleton: whether to use
 * MediaCodec, whether to detect faces during reflection checks, and whether to run face liveness.
 */
package com.webank.wbcloudfaceverify2.config;

import android.os.Build;

public class FaceVerifyConfig {

    /**
     * The holder class is loaded only on the first getInstance call, which creates the single
     * instance once.
     */
    private static class SingletonHolder {
        private static final FaceVerifyConfig INSTANCE = new FaceVerifyConfig();
    }

    public static FaceVerifyConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private boolean mediaCodecEnabled = false;
    private boolean detectFaceInReflect = false;
    private boolean faceLiveEnabled = true;

    /**
     * MediaCodec is on by default for SDK 16 and above, and setUseMediaCodec can still override it
     * in either direction.
     */
    private FaceVerifyConfig() {
        //Android 4.1以下系统没有mediacodec
        if (Build.VERSION.SDK_INT >= 16) {
            mediaCodecEnabled = true;
        }
    }

    /**
     * 是否在反光检测中检测人脸
     */
    public boolean needDetectFaceInReflect(){
        return detectFaceInReflect;
    }

    public void setNeedDetectFaceInReflect(boolean detect){
        this.detectFaceInReflect = detect;
    }

    /**
     * 是否开启人脸活体,默认开启
     */
    public void setUseFacelive(boolean enable) {
        faceLiveEnabled = enable;
    }

    public void setUseMediaCodec(boolean enable) {
        mediaCodecEnabled = enable;
    }

    public boolean useFaceLive() {
        return faceLiveEnabled;
    }

    public boolean useMediaCodec() {
        return mediaCodecEnabled;
    }
}
