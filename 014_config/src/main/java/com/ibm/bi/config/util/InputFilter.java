/*
 * Checks strings for newline, carriage return and tab, either detecting them or replacing each
 * with an underscore.
 */
package com.ibm.bi.config.util;

import org.apache.commons.lang.StringUtils;

public abstract class InputFilter {
	
	static final char CHAR_CARRIDGE_N = '\n';
	static final char CHAR_CARRIDGE_R = '\r';
	static final char CHAR_TAB = '\t';
	
	public static String replaceWhitespaces(String s) {
		return s.replaceAll("[\n\r\t]", "_");
	}
	
	public static boolean containsWhitespace(String s) {
		// A null string gives false, because indexOfAny returns -1 for null input.
		return StringUtils.indexOfAny(s, "\r\n\t") != StringUtils.INDEX_NOT_FOUND;
	}
}
