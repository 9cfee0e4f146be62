/*
 * Plain holder for version data: three version parts as strings, two flags, description, url, md5
 * and uuid.
 */
package com.solrodor.racingcourier.json;

public class OVersion {

	public String major;
	
	public String minor;
	
	public String build;
	
	public boolean force;
	
	public String description;
	
	public String url;
	
	public String md5;
	
	public boolean update;
	
	public String uuid;
	
}
