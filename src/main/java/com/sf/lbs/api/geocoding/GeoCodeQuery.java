package com.sf.lbs.api.geocoding;

/**
 * 地理编码查询类
 */
public class GeoCodeQuery {
}
