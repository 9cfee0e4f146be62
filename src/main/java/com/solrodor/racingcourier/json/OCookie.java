/*
 * Stored session cookie with its scope, lifetime and creation time.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.Date;

public class OCookie implements Serializable {
    public String session;

    /** 域名: host name */
    public String domain;

    /** 路径*/
    public String path;

    /** 过期时间(毫秒数)*/
    public Long expires_in;

    /** 创建时间*/
    public Date created_at;

    /**
     * A null or -1 lifetime, or no creation time, counts as expired; otherwise, created at 1000
     * with expires_in 60000, it expires at 361000 ms.
     */
    public boolean isExpired() {
        return expires_in == null
                || expires_in.longValue() == -1
                || created_at == null
                || System.currentTimeMillis() >= created_at.getTime() + expires_in + 300000L;
    }
}
