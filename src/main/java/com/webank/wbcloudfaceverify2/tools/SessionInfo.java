/*
 * Holds the timing, counting and identity values of one verification flow in a single shared
 * instance, so different parts of the SDK can record steps and requests into it and read them
 * back. Callers set begin and end times separately and read durations derived from them. Nothing
 * here resets the values, so they carry over until overwritten.
 */
package com.webank.wbcloudfaceverify2.tools;

public class SessionInfo {
    private static SessionInfo sessionInfo;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static SessionInfo getInstance() {
        if(sessionInfo == null) {
            sessionInfo = new SessionInfo();
        }
        return sessionInfo;
    }

    /**
     * Boxed, so it reads as null until setUploadTime is called, unlike the primitive times, which
     * start at 0.
     */
    private Long uploadTime;

    /**
     * 请求开始时间
     */
    private long requestBeginTime;
    /**
     * 请求完成时间
     */
    private long requestEndTime;
    /**
     * 请求重试次数
     */
    private int retryCount;

    /**
     * 发送结束时间
     */
    private long sendEndTime;
    /**
     * 发送开始时间
     */
    private long sendBeginTime;

    /**
     * 亮度对比
     */
    private String lightDiffType;

    /**
     * 步骤的名字
     */
    private String stepName;

    /**
     * Has no setter; it starts at 0 and grows by one per increaseStepCount call.
     */
    private int stepCount;
    /**
     * 步骤的结果
     */
    private String stepResult;
    /**
     * 步骤的结束时间
     */
    private long stepEndTime;
    /**
     * 步骤的开始时间
     */
    private long stepBeginTime;

    private String sendName;

    private String ocrName;

    /**
     * 流程最后的阶段
     */
    private String endName;

    /**
     * 流程开始的时间
     */
    private long beginTime;

    /**
     * 流程完全结束的时间
     */
    private long endTime;

    /**
     * Set directly by setFlowCount and not incremented here.
     */
    private int flowCount;

    private String  version;

    private String token;

    private String deviceInfo;

    private String appId;

    /**
     * 签名
     */
    private String sign;

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRequestBeginTime(long requestBeginTime) {
        this.requestBeginTime = requestBeginTime;
    }

    public void setUploadTime(Long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setFlowCount(int flowCount) {
        this.flowCount = flowCount;
    }

    public void setRequestEndTime(long requestEndTime) {
        this.requestEndTime = requestEndTime;
    }

    public void setLightDiffType(String lightDiffType) {
        this.lightDiffType = lightDiffType;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setStepBeginTime(long stepBeginTime) {
        this.stepBeginTime = stepBeginTime;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public long getRequestBeginTime() {
        return requestBeginTime;
    }

    public void setStepEndTime(long stepEndTime) {
        this.stepEndTime = stepEndTime;
    }

    public void setSendName(String sendName) {
        this.sendName = sendName;
    }

    public long getRequestEndTime() {
        return requestEndTime;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private SessionInfo() {

    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndName(String endName) {
        this.endName = endName;
    }

    /**
     * A plain difference of the two stored times, meaningful only after both are set from the same
     * clock. With requestBeginTime 1500 and requestEndTime still 0, it returns -1500.
     */
    public long getRequestDuration() {
        return requestEndTime-requestBeginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStepResult(String stepResult) {
        this.stepResult = stepResult;
    }

    /**
     * Same rule as getRequestDuration: step times of 2000 and 2750 give 750.
     */
    public long getStepDuration() {
        return stepEndTime - stepBeginTime;
    }

    public void setOcrName(String ocrName) {
        this.ocrName = ocrName;
    }

    /**
     * Spans the whole flow, from beginTime to endTime.
     */
    public long getTotalDuration() {
        return endTime -beginTime;
    }

    public void setSendBeginTime(long sendBeginTime) {
        this.sendBeginTime = sendBeginTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns 0 if neither send time was set.
     */
    public long getSendDuration() {
        return sendEndTime- sendBeginTime;
    }

    public void setSendEndTime(long sendEndTime) {
        this.sendEndTime = sendEndTime;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getFlowCount() {
        return flowCount;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getLightDiffType() {
        return lightDiffType;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getStepName() {
        return stepName;
    }

    public String getSendName() {
        return sendName;
    }

    public String getEndName() {
        return endName;
    }

    public String getStepResult() {
        return stepResult;
    }

    public String getOcrName() {
        return ocrName;
    }

    public String getVersion() {
        return version;
    }

    public String getSign() {
        return sign;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void increaseStepCount() {
        stepCount ++;
    }

    public Long getUploadTime() {
        return uploadTime;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getToken() {
        return token;
    }
}
