package com.ibm.bi.rest.bridge.config;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.bridge.exception.RestBridgeRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The bridge configuration: the JSON file configuration/restBridgeService.json of the install directory
 * (system property install.dir). Its keys are named in ConfigKeys: classMap maps a CM class to the settings of
 * its REST service ({"url": ...}); runTimeout and waitSleep are seconds; asyncToolkit holds the wait thresholds.
 */
public class RestBridgeConfiguration {

	static final String FILE = "configuration/restBridgeService.json";

	private final JsonObject config;

	public RestBridgeConfiguration() {
		String installDir = System.getProperty("install.dir");
		if (installDir == null) {
			throw new RestBridgeRuntimeException("The system property install.dir is not set");
		}
		File file = new File(installDir, FILE);
		try {
			config = JsonObject.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), false);
		} catch (IOException ex) {
			throw new RestBridgeRuntimeException("Cannot read the bridge configuration " + file, ex);
		}
	}

	public JsonObject getObject(String key) {
		return config.getObject(key);
	}

	public int getInt(String key, int defaultValue) {
		Long value = config.getLong(key);
		return value != null ? value.intValue() : defaultValue;
	}

	/** The settings of the given CM class in classMap, or null if the class is not bridged. */
	public JsonObject getClassConfig(String cmClass) {
		JsonObject classMap = config.getObject(ConfigKeys.CLASS_MAP);
		return classMap != null ? classMap.getObject(cmClass) : null;
	}
}
