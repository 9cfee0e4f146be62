/*
 * Gives typed access to constants kept in two loosely typed places: the constants map, read
 * through getConstant, and the value map inside constant, read through getConstantValue. The other
 * accessors cast what those return into package types, trip-event options, dispatch settings and
 * vehicle names. Most of them catch cast failures, print the stack trace and return null, so
 * callers must treat null as absent. The dispatch accessors add defaults: a 15-second asking
 * timeout, and reject as the default action when no dispatch config exists.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OAskingTimeoutInfo;
import com.solrodor.racingcourier.json.OConstant;
import com.solrodor.racingcourier.json.OPackageType;
import com.solrodor.racingcourier.json.OPackageWeightType;
import com.solrodor.racingcourier.json.OTrip.TripEventOptionType;
import com.solrodor.racingcourier.json.OTripEventOption;
import com.solrodor.racingcourier.json.OVehicle.VehicleType;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xcoding.commons.util.LogManager;

/**
 * 提供常量封装
 */
public class BConstantsWrapper implements Serializable {

	private static final long serialVersionUID = -4173191728459781825L;

	/**
	 * Fallback asking timeout in seconds, used when the vehicle has no entry or a non-positive
	 * one.
	 */
	private static final long DEFAULT_DISPATCH_TIMEOUT_IN_SECOND = 15L;

	/**
	 * Top-level keys of the constants map. The option keys are looked up inside the TRIP_OPTION
	 * entry, and asking_timeout and asking_timeout_action inside the DISPATCH entry. PACKAGE_TYPE
	 * is read from both constants and constant.value.
	 */
	public static final String KEY_TRIP_OPTION	= "TRIP_OPTION";
	public static final String KEY_TO_PICK_UP_OPTION = "TO_PICK_UP_OPTION";
	public static final String KEY_TO_DROP_OFF_OPTION	= "TO_DROP_OFF_OPTION";
	public static final String KEY_DROP_OFF_OPTION	= "DROP_OFF_OPTION";
	public static final String KEY_DROP_OFF_ABNORMAL_OPTION	= "DROP_OFF_ABNORMAL_OPTION";
	public static final String KEY_PAY_OPTION 	= "PAY_OPTION";
	public static final String KEY_PACKAGE_TYPE	= "PACKAGE_TYPE";
	public static final String KEY_PACKAGE_WEIGHT_TYPE_OF_DW	= "PACKAGE_WEIGHT_TYPE_OF_DW";
	public static final String KEY_DISPATCH_CONFIG 	= "DISPATCH";
	public static final String KEY_ASKING_TIMEOUT 	= "asking_timeout";
	public static final String KEY_VEHICLE_TYPE 	= "VEHICLE_TYPE";
	public static final String KEY_ASKING_TIMEOUT_ACTION = "asking_timeout_action";

	/**
	 * Class object passed to LogManager as the log tag.
	 */
	public static final Class<BConstantsWrapper> LOG_TAG = BConstantsWrapper.class;

	/**
	 * Its value field is read by getConstantValue as a map from keys to lists of string maps.
	 */
	public OConstant constant;

	/**
	 * Loosely typed constants keyed by the KEY_ strings; getConstant treats a null map as absent.
	 */
	public Map<String, Object> constants;

	/**
	 * 通用取常量值方法
	 */
	public Object getConstant(String key) {
		// Returns null when the map is missing, when the key is absent, and when the key maps to
		// null.
		Object tripOpts = null;
		if(this.constants != null && this.constants.containsKey(key)) {
			tripOpts = this.constants.get(key);
		}

		return tripOpts;
	}


	/**
	 * 取常量值方法 (constants.value拿取)
	 */

	public List<Map<String, String>> getConstantValue(String key){

		// Returns null when constant is unset or the key is absent; constant.value must be a map
		// whose entries are lists of string maps.
		List<Map<String, String>> obj = null;
		if(constant != null) {

			@SuppressWarnings("unchecked")
			Map <String,Object> value = (Map <String,Object>)constant.value;
			if (value.containsKey(key)) {
				obj = (List<Map<String, String>>) value.get(key);
			}

		}
		return obj;
	}

	/**
	 * 获取包裹类型列表
	 *
	 */
	public Map<String, String> getPackageTypes() {
		Map<String, String> obj = null;

		try{
			// The cast checks only that the entry is a Map; the types of its keys and values are
			// not checked until they are read.
			obj = (Map <String, String>) getConstant(KEY_PACKAGE_TYPE);
		}catch(Exception e){
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * 获取各种运单事件选项列表
	 *
	 * @param optionType
	 * @return TripEventOption 结果
	 */
	public List<OTripEventOption> getTripEventOptionsByType(TripEventOptionType optionType) {

		// Reads the TRIP_OPTION map and returns the list stored under the key whose text matches
		// optionType; for example, TO_DROP_OFF_OPTION reads "TO_DROP_OFF_OPTION". Returns null
		// when the entry is missing, when the key is absent, or when a cast throws.
		List<OTripEventOption> list = null;

		try {

			@SuppressWarnings("unchecked")
			Map<String, Object> tripOptions = (Map<String, Object>) getConstant(KEY_TRIP_OPTION);
			if(tripOptions == null) {
				// A missing TRIP_OPTION entry is logged and also posted to the crash reporter as a
				// caught exception; null is then returned.
				LogManager.logE(LOG_TAG, "-----TRIP_OPTION is empty");
				CrashReport.postCatchedException(new RuntimeException("-----TRIP_OPTION is empty"));
			} else {

				if (optionType == TripEventOptionType.TO_PICK_UP_OPTION) {

					// The stored list must be an ArrayList, or the cast throws and null is
					// returned; its elements are not checked to be OTripEventOption.
					list = (ArrayList<OTripEventOption>) tripOptions.get(KEY_TO_PICK_UP_OPTION);

				} else if (optionType == TripEventOptionType.TO_DROP_OFF_OPTION) {

					list = (ArrayList<OTripEventOption>) tripOptions.get(KEY_TO_DROP_OFF_OPTION);

				} else if (optionType == TripEventOptionType.PAY_OPTION) {

					list = (ArrayList<OTripEventOption>) tripOptions.get(KEY_PAY_OPTION);

				} else if (optionType == TripEventOptionType.DROP_OFF_OPTION) {

					list = (ArrayList<OTripEventOption>) tripOptions.get(KEY_DROP_OFF_OPTION);

				} else if (optionType == TripEventOptionType.DROP_OFF_ABNORMAL_OPTION) {

					list = (ArrayList<OTripEventOption>) tripOptions.get(KEY_DROP_OFF_ABNORMAL_OPTION);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 获取包裹类型列表
	 *
	 * @return List<OPackageType>
	 */
	public List<OPackageType> getPackageTypesList() {
		// Builds one OPackageType per entry from its "code" and "name" values. Returns null, not
		// an empty list, when the PACKAGE_TYPE value is missing or empty; an entry without one of
		// those keys gives a null field.
		List<OPackageType> list = null;

		try{

			OPackageType type;

			List<Map<String, String>> map = getConstantValue(KEY_PACKAGE_TYPE);

			if (map != null && !map.isEmpty()) {

				list = new ArrayList<OPackageType>();

				for (Map<String, String> obj : map) {
					type = new OPackageType(obj.get("code"), obj.get("name"));
					list.add(type);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}


		return list;
	}

	/**
	 * 定位物品重量列表
	 *
	 * @return List<OPackageWeightType>
	 */
	public List<OPackageWeightType> getPackageWeightTypesOfDW() {
		// Follows the same pattern as getPackageTypesList, reading "name" and "weight" from each
		// PACKAGE_WEIGHT_TYPE_OF_DW entry; returns null when there are none.
		List<OPackageWeightType> list = null;

		try{

			OPackageWeightType type;

			List<Map<String, String>> map = getConstantValue(KEY_PACKAGE_WEIGHT_TYPE_OF_DW);

			if (map != null && !map.isEmpty()) {

				list = new ArrayList<OPackageWeightType>();

				for (Map<String, String> obj : map) {
					type = new OPackageWeightType(obj.get("name"), obj.get("weight"));
					list.add(type);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 获取派单系统参数
	 *
	 * @return Map<String, Object>
	 */
	public Map<String,Object> getDispatchMap() {

		// Returns the DISPATCH entry cast to a map, or null when it is absent or not a map.
		Map<String, Object> obj = null;
		try{

			obj = (Map <String, Object>) getConstant(KEY_DISPATCH_CONFIG);
		}catch(Exception e){
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * 获取派单超时时间
	 *
	 * @param vehicle 车辆类型
	 * @return OAskingTimeoutInfo
	 */
	public OAskingTimeoutInfo getAskingTimeoutInfo(VehicleType vehicle) {

		// Returns null when there is no DISPATCH map. Otherwise the timeout is the asking_timeout
		// entry for the vehicle's text, truncated to whole seconds, with 15 used when the entry is
		// missing or not positive: 20.9 gives 20, and 0.4 gives 0 and then 15. The action is
		// copied as-is and may be null. vehicle must be non-null.
		OAskingTimeoutInfo info = null;

		Map<String,Object> map = getDispatchMap();

		if(map != null) {
			@SuppressWarnings("unchecked")
			Map<String, Double> obj = (Map<String, Double>) map.get(KEY_ASKING_TIMEOUT);
			info = new OAskingTimeoutInfo();

			if (obj != null && obj.containsKey(vehicle.toString())){

				long defaultTime = obj.get(vehicle.toString()).longValue();
				if(defaultTime <= 0){
					defaultTime = DEFAULT_DISPATCH_TIMEOUT_IN_SECOND;
				}
				info.timeout = defaultTime;

			} else {
				info.timeout = DEFAULT_DISPATCH_TIMEOUT_IN_SECOND;
			}

			//默认超时动作
			info.action = (String) map.get(KEY_ASKING_TIMEOUT_ACTION);
		}

		return info;
	}


	/**
	 * 获取派单超时默认动作是否为reject
	 *
	 * @return boolean
	 */

	public boolean isDefaultReject(){

		// Defaults to true when no DISPATCH map exists. Once that map exists, only the exact text
		// "reject" gives true, so a missing or differently cased action gives false.
		boolean isDefaultReject = true;
		Map<String,Object> map = getDispatchMap();

		if(map != null) {
			String defAction = (String) map.get(KEY_ASKING_TIMEOUT_ACTION);
			isDefaultReject = "reject".equals(defAction);
		}

		return isDefaultReject;
	}

	/**
	 * 获取VEHICLE_TYPE类型列表
	 *
	 * @return HashMap<String, String>
	 */
	public HashMap<String, String> getVehicleType() {
		HashMap<String, String> map = null;

		try{
			// Copies the VEHICLE_TYPE map, so callers can change the result without touching
			// constants. When the entry is missing, the HashMap constructor throws
			// NullPointerException, which is caught, and null is returned.
			map = new HashMap<String, String>((Map<String, String>) getConstant(KEY_VEHICLE_TYPE));
		}catch(Exception e){
			e.printStackTrace();
		}

		return map;
	}

}
