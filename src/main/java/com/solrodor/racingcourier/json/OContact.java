package com.solrodor.racingcourier.json;

/** 联系人信息*/
public class OContact {

    /** 姓名*/
    public String name;

    /** 电话号码*/
    public String mobile;
}
