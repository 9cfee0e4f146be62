package com.sf.lbs.api.location;

import android.location.Location;
import android.os.Bundle;

/**
 * 定位结果: an android Location with the SDK's location type (1 GPS, 6 network, 8 offline, as
 * AMapLocation numbers them), error text, satellite count and server state. Extras carry the tags
 * "coor", "interval", "t" and "original".
 */
public class MapLocation extends Location {
	private int locationType;
	private int satellites;
	private String errorInfo;
	private int state;

	public MapLocation(String provider) {
		super(provider);
	}

	/**
	 * Copies the location; the copy always has extras, so callers can tag it at once.
	 */
	public MapLocation(Location location) {
		super(location);
		if (location instanceof MapLocation) {
			MapLocation other = (MapLocation) location;
			locationType = other.locationType;
			satellites = other.satellites;
			errorInfo = other.errorInfo;
			state = other.state;
		}
		if (getExtras() == null) {
			setExtras(new Bundle());
		}
	}

	/**
	 * Direction in degrees, as Baidu reports it (double).
	 */
	public void setBearing(double bearing) {
		setBearing((float) bearing);
	}

	/**
	 * Speed in m/s, as a double.
	 */
	public void setSpeed(double speed) {
		setSpeed((float) speed);
	}

	public int getLocationType() {
		return locationType;
	}

	public void setLocationType(int locationType) {
		this.locationType = locationType;
	}

	public int getSatellites() {
		return satellites;
	}

	public void setSatellites(int satellites) {
		this.satellites = satellites;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public void setState(int state) {
		this.state = state;
	}
}
