/*
 * Describes a vehicle with its type, navigation mode, coordinates, packages and driver, and maps
 * vehicle types to an icon and a name. getTypeName reads the vehicle-type table held by SPManager,
 * not anything stored on the instance.
 */
package com.solrodor.racingcourier.json;

import android.content.Context;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.manager.SPManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class OVehicle implements Serializable {

	private static final long serialVersionUID = 8884116021221560363L;

	public enum VehicleType {

		HUMAN("HUMAN"), BIKE("BIKE"), MOTOR("MOTOR"), CAR("CAR"), TRUCK("TRUCK"),
		MOPED("MOPED"), MASS_TRANSIT("MASS_TRANSIT"), BIG_TRUCK("BIG_TRUCK"),
		MINIBUS("MINIBUS"), POWER_MOPED("POWER_MOPED");

		private String text;

		private VehicleType(String type) {
			this.text = type;
		}

		@Override
		public String toString() {
			return text;
		}

	}

	public enum NaviType {

		DRIVING("DRIVING"), BIKING("BIKING"), WALKING("WALKING"),
		MASS_TRANSIT("MASS_TRANSIT"), TRANSIT("TRANSIT");

		private String text;

		private NaviType(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public String uuid;

	public VehicleType type;

	public String status;

	public NaviType navigation_type;

	public List<OCoordinate> coordinates;

	public List<OPackage> packages;

	public ODriver driver;

	/**
	 * Returns the same common traffic icon whatever type is passed.
	 */
	public static int getDrawableID(VehicleType vehicleType) {
		return R.drawable.icon_traffic_common;
	}

	/**
	 * Looks up the type's text, such as "BIKE", in SPManager's vehicle-type map and returns the
	 * mapped name. When that map is null or lacks the key, it returns the unknown text from the
	 * application resources. vehicleType must be non-null.
	 */
	public static String getTypeName(Context context, VehicleType vehicleType) {

		String name;

		Map<String, String> allVehicles = SPManager.getInstance().getVehicleType();

		if (allVehicles == null || !allVehicles.containsKey(vehicleType.text)) {
			name = RootApplication.getInstance().getResources().getString(R.string.text_unknown);
		} else {
			name = allVehicles.get(vehicleType.text);
		}

		return name;
	}

	public OVehicle() {

	}

	public OVehicle(String vid) {
		this.uuid = vid;
	}
}
