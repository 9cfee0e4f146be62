package com.solrodor.racingcourier.json;

/** 全局配置*/
public class OConstant {
    /** 全局配置编号*/
    public String uuid;

    /** 配置项名称*/
    public String key;

    /** 配置项参数值*/
    public Object value;

    /** 配置项解释*/
    public String description;
}
