/*
 * Pairs a reverse-geocoding query with the addresses parsed for it; the constructor and setter are
 * protected.
 */
package com.sf.lbs.api.geocoding;

import java.util.List;

/**
 * 逆地理编码返回结果
 */
public class RegeocodeResult {
	private RegeocodeQuery query;
	private List<RegeocodeAddress> addresses;

	protected RegeocodeResult(RegeocodeQuery query) {
		this.query = query;
	}

	/**
	 * 返回逆地理编码结果
	 * @return List<RegeocodeAddress>
	 */
	public List<RegeocodeAddress> getRegeocodeAddress() {
		// Null when parsing failed, because the list is set only after every entry parses.
		return addresses;
	}

	protected void setRegeocodeAddress(List<RegeocodeAddress> addresses) {
		this.addresses = addresses;
	}

	/**
	 * 返回当前结果的查询信息
	 * @return RegeocodeQuery
	 */
	public RegeocodeQuery getQuery() {
		return query;
	}

}
