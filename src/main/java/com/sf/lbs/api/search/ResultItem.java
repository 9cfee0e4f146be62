/*
 * Holds one place record from a search response. Getters are public while setters are protected,
 * so Search.parseResult in this package fills each item, taking x and y from the xcoord and ycoord
 * numbers.
 */
package com.sf.lbs.api.search;

import java.io.Serializable;

/**
 * 单个结果类，用于封装单条结果
 */
public class ResultItem implements Serializable {

	/**
	 * Fixed so serialized items stay readable as long as the field set is unchanged.
	 */
	private static final long serialVersionUID = 5552270628075772949L;
	private String id;
	private String name;
	private String address;
	private String jaddr;
	private String mph;
	private String addrextra;//地址附近
	
	/** 行政区域*/
	private String adcode;
	/** 类型 */
	private String type;
	/**
	 * Read with getDouble, so a numeric string in the JSON is accepted, while a missing or
	 * non-numeric value aborts the whole parse.
	 */
	private double x;
	private double y;
	
	public String getId() {
		return id;
	}
	protected void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	protected void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	protected void setAddress(String address) {
		this.address = address;
	}
	public String getJaddr() {
		return jaddr;
	}
	protected void setJaddr(String jaddr) {
		this.jaddr = jaddr;
	}
	public String getMph() {
		return mph;
	}
	protected void setMph(String mph) {
		this.mph = mph;
	}
	public String getAddrextra() {
		return addrextra;
	}
	protected void setAddrextra(String addrextra) {
		this.addrextra = addrextra;
	}
	public String getAdcode() {
		return adcode;
	}
	protected void setAdcode(String adCode) {
		this.adcode = adCode;
	}
	public String getType() {
		return type;
	}
	protected void setType(String type) {
		this.type = type;
	}
	public double getX() {
		return x;
	}
	protected void setX(double x) {
		this.x = x;
	}
	public double getY() {
		return y;
	}
	protected void setY(double y) {
		this.y = y;
	}

	
}
