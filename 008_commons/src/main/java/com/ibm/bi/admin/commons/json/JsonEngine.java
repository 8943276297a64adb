/*
 * Converts objects to JSON text and back, by reflective Type or by Class.
 */
package com.ibm.bi.admin.commons.json;

import java.lang.reflect.Type;

public interface JsonEngine {

	public String toJson(Object obj);

	public Object fromJson(String json, Type type);
	
	public <T> T fromJson(String json, Class<T> type);
}
