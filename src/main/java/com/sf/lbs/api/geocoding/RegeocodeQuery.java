package com.sf.lbs.api.geocoding;

/**
 * 逆地理编码查询: a point (x longitude, y latitude) and the adcode of its city.
 */
public class RegeocodeQuery {
	private double x;
	private double y;
	private String citycode;

	public RegeocodeQuery(double x, double y, String citycode) {
		this.x = x;
		this.y = y;
		this.citycode = citycode;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public String getCitycode() {
		return citycode;
	}
}
