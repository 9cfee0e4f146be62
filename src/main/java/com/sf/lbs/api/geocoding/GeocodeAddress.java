/*
 * Holds one geocoding match: id, name, coordinates, area code, type, match information and
 * precision. Each field has a plain getter and setter with no checks.
 */
package com.sf.lbs.api.geocoding;

public class GeocodeAddress {

	private String id;
	private String name;
	/**
	 * Coordinates stay 0.0 until set, so an unset point cannot be told apart from a real zero.
	 */
	private double xcoord;
	private double ycoord;
	private String adcode;
	private String type;
	private String matchinfo;
	private String precision;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getXcoord() {
		return xcoord;
	}
	public void setXcoord(double xcoord) {
		this.xcoord = xcoord;
	}
	public double getYcoord() {
		return ycoord;
	}
	public void setYcoord(double ycoord) {
		this.ycoord = ycoord;
	}
	public String getAdcode() {
		return adcode;
	}
	public void setAdcode(String adcode) {
		this.adcode = adcode;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMatchinfo() {
		return matchinfo;
	}
	public void setMatchinfo(String matchinfo) {
		this.matchinfo = matchinfo;
	}
	public String getPrecision() {
		return precision;
	}
	public void setPrecision(String precision) {
		this.precision = precision;
	}
	

}
