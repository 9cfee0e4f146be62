/*
 * Bundles a device, a global configuration and a version in one object. The constructor stores its
 * config argument in global_config and checks no argument.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ODevice;
import com.solrodor.racingcourier.json.OGlobalConfig;
import com.solrodor.racingcourier.json.OVersion;

/**
 * 激活
 *
 */
public class BGreeterDeviceWrapper {

	public ODevice device;
	public OGlobalConfig global_config;
	public OVersion version;

	public BGreeterDeviceWrapper(ODevice device, OGlobalConfig config, OVersion version) {

		this.device = device;
		this.global_config = config;
		this.version = version;
	}
}
