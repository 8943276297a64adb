package com.ibm.bi.admin.core.json;

import java.lang.reflect.Type;

/**
 * An engine that facilitates JSON serialization and de-serialization operations. Allows for pluggable implementations such as Jackson, GSON, etc.
 */
public interface JsonEngine {
	/**
	 * Converts a java object representation into a JSON representation as a string
	 * 
	 * @param src
	 *            the java object representation
	 * @return a JSON representation as a String
	 */
	String toJson(Object src);

	/**
	 * Takes a JSON representation and deserializes into an object of type T
	 * 
	 * @param json
	 *            a JSON representation of the object needed
	 * @param classOfT
	 *            the class type of the object needed
	 * @return parameterized instance of type T
	 */
	<T> T fromJson(String json, Class<T> classOfT);

	/**
	 * Takes a JSON representation and deserializes into an object of the given type
	 * 
	 * @param json
	 *            a JSON representation of the object needed
	 * @param typeOfT
	 *            the type of the object needed
	 * @return the deserialized object
	 */
	Object fromJson(String json, Type typeOfT);
}
