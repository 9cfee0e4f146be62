/*
 * Holds a timeout and its action; isDefaultReject is true only when action equals "reject".
 */
package com.solrodor.racingcourier.json;

/**
 * 车主竞单缓冲期信息
 */

public class OAskingTimeoutInfo {

    /** 超时时间*/
    public long timeout;

    /** 超时动作，"reject"表示默认拒绝*/
    public String action;

    public boolean isDefaultReject() {
        return "reject".equals(action);
    }
}
