/*
 * Holds one remote request: its full URL, its HTTP method and an arbitrary tag. The public fields
 * are set directly or through the three-argument constructor.
 */
package com.solrodor.racingcourier.manager.util;

/**
 * 请求Request信息
 */
public class RequestAction {
    public String url;//完整URL地址

    //请求方式
    public RequestMethodType method;

    //标识
    public Object tag;

    //远端接口请求方法，比如GET一般获取数据，POST一般用于SAVE
    public enum RequestMethodType {GET, POST, PUT, DELETE}

    public RequestAction() {
    }

    public RequestAction(String tag, String url, RequestMethodType method) {
        this.tag = tag;
        this.url = url;
        this.method = method;
    }
}
