package com.webank.wbcloudfaceverify2.contants;

import java.io.Serializable;

/**
 * Why a verification failed: domain (WBFaceErrorDomainParams, ...LoginNetwork, ...LoginServer,
 * ...NativeProcess, ...CompareServer), code, a short description for the user and the reason in
 * detail.
 */
public class WbFaceError implements Serializable {
    private String domain;
    private String code;
    private String desc;
    private String reason;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "WbFaceError{domain='" + domain + "', code='" + code + "', desc='" + desc + "', reason='" + reason + "'}";
    }
}
