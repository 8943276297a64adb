package com.ibm.bi.collaboration.utilities;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Helpers for the collaboration resources.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Escapes a value for its place inside a JSON string of a template: backslash, double quote and control
	 * characters. Null stays null.
	 */
	public static String escape4Json(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * A stable id of a value (the workspace id of a workspace URL): the lower-case hex SHA-256 digest of its UTF-8
	 * text. Null stays null.
	 */
	public static String digest(String value) {
		return value == null ? null : DigestUtils.sha256Hex(value);
	}
}
