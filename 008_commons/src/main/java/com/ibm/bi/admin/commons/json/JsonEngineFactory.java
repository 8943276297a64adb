/*
 * Gives out one engine created when the class loads, so every caller shares the same JsonEngine
 * instance, plus a provider class.
 */
package com.ibm.bi.admin.commons.json;

public class JsonEngineFactory {
	private static Class<?> JSON_ENGINE_PROVIDER = JsonEngineProvider.class;
	private static JsonEngine defaultEngine = new JacksonEngine();

	public static JsonEngine getDefaultEngine() {
		return defaultEngine;
	}

	public static Class<?> getDefaultEngineProvider() {
		return JSON_ENGINE_PROVIDER;
	}
}
