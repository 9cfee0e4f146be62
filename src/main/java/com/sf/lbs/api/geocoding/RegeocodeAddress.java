/*
 * Holds one reverse-geocoding entry, filled by Geocode.parseRegeocodeResult from the JSON fields
 * adcode, address, id, jaddr, mph, name, type, xcoord and ycoord. Its setters store values without
 * checks.
 */
package com.sf.lbs.api.geocoding;

public class RegeocodeAddress {

	private String id;
	private String name;
	private String address;
	/**
	 * Exposed as getJaddr and setJaddr, which match the JSON key rather than the field name.
	 */
	private String jaddress;
	private String mph;
	private String adcode;
	private String type;
	/**
	 * Set from the xcoord and ycoord JSON values.
	 */
	private double x;
	private double y;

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getJaddr() {
		return jaddress;
	}

	public void setJaddr(String jaddress) {
		this.jaddress = jaddress;
	}

	public String getMph() {
		return mph;
	}

	public void setMph(String mph) {
		this.mph = mph;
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

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

}
