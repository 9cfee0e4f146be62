/*
 * City with code and name set by the constructor; geofence_uuid stays null until assigned
 * directly.
 */
package com.solrodor.racingcourier.json;

/** 城市信息对象*/
public class OCity {

    /** 城市编号*/
    public String code;

    /** 城市名称*/
    public String name;

    /** 城市围栏ID*/
    public String geofence_uuid;

    public OCity(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
