package com.webank.normal.net;

import com.google.gson.Gson;

/**
 * Base of the request bodies the SDKs send as JSON. Subclasses that pick their own fields
 * override toJson; the default writes every field of the object.
 */
public class BaseParam {

    public String toJson() {
        return new Gson().toJson(this);
    }
}
