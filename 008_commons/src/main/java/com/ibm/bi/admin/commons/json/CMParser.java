/*
 * Turns a JSON string into an instance of a given class, using the shared default engine.
 */
package com.ibm.bi.admin.commons.json;

public class CMParser {

	private JsonEngine jsonEngine;

	public CMParser() {
		jsonEngine = JsonEngineFactory.getDefaultEngine();
	}

	public <T> T parse(String spec, Class<T> type) {
		return jsonEngine.fromJson(spec, type);
	}
}
