package com.webank.normal.net;

import java.io.Serializable;

/**
 * Envelope of every SDK server answer: code "0" means success, msg explains other codes, and
 * result carries the payload. csrfToken is set by the login answers only.
 */
public class BaseResponse<T> implements Serializable {
    public String code;
    public String msg;
    public String csrfToken;
    public T result;
}
