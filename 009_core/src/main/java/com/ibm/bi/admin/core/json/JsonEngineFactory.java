package com.ibm.bi.admin.core.json;

/**
 * A facility that produces JSON serialization and de-serialization engines.
 */
public class JsonEngineFactory {

	/**
	 * One JacksonEngine is created when the class loads, and every caller receives that same
	 * instance.
	 */
	private static JsonEngine defaultEngine = new JacksonEngine();

	/**
	 * Obtains a singleton instance for the default engine
	 * 
	 * @return the default JSON serialization and de-serialization engine
	 */
	public static JsonEngine getDefaultEngine() {
		return defaultEngine;
	}

}
