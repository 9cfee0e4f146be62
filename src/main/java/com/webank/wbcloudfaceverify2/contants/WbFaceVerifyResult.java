/*
 * Mutable holder for the outcome of one verification run, handed to
 * WbCloudFaceVeirfyResultListener.onFinish. isSuccess starts false, and the error, sign, live-rate
 * and similarity fields stay null until their setters are called; the two scores are carried as
 * strings rather than numbers.
 */
package com.webank.wbcloudfaceverify2.contants;

/**
 * 认证结果
 */
public class WbFaceVerifyResult {

    private boolean isSuccess = false;
    private WbFaceError error;
    private String sign;
    private String liveRate;
    private String similarity;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public WbFaceError getError() {
        return error;
    }

    public void setError(WbFaceError error) {
        this.error = error;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }


    public String getLiveRate() {
        return liveRate;
    }

    public void setLiveRate(String liveRate) {
        this.liveRate = liveRate;
    }

    public String getSimilarity() {
        return similarity;
    }

    public void setSimilarity(String similarity) {
        this.similarity = similarity;
    }
}
