package com.ibm.bi.report.rsvpmanager;

import java.util.Base64;

/**
 * Base64 decoding of the values the report cache URLs carry. Mode WEB (1) is the web form of base64 that the
 * program's IDs and cookies use ('*', '-' and '_' in place of '+', '/' and '='); any other mode is plain base64.
 */
final class base64 {

	static final int WEB = 1;

	private base64() {
	}

	/**
	 * @throws IllegalArgumentException if the text is not base64
	 */
	static byte[] decode(int mode, String text) {
		String plain = mode == WEB ? text.replace('_', '=').replace('*', '+').replace('-', '/') : text;
		return Base64.getDecoder().decode(plain);
	}
}
