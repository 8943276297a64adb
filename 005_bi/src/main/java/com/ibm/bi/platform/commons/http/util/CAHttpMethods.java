package com.ibm.bi.platform.commons.http.util;

/**
 * The HTTP methods the services accept, e.g. as the value of an X-Http-Method-Override header.
 */
public enum CAHttpMethods {
	GET, HEAD, POST, PUT, DELETE, OPTIONS, PATCH;

	/**
	 * @return true if method is one of these names, matched exactly (upper case)
	 */
	public static boolean isValid(String method) {
		for (CAHttpMethods m : values()) {
			if (m.name().equals(method)) {
				return true;
			}
		}
		return false;
	}
}
