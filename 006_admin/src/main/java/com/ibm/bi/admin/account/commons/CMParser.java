/*
 * Wraps the default JSON engine to turn a JSON spec string into an instance of a requested class.
 */
package com.ibm.bi.admin.account.commons;

import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;

public class CMParser {
	
	private JsonEngine jsonEngine = JsonEngineFactory.getDefaultEngine();
	
	public <T> T parse(String spec, Class<T> clazz) {
		return jsonEngine.fromJson(spec, clazz);
	}

}
