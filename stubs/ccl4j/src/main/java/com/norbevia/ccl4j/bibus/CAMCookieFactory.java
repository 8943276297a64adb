/*
 * Stand-in for the bus client library (ccl4j): makes the CAM cookie of a cam_passport cookie value.
 */
package com.norbevia.ccl4j.bibus;

public final class CAMCookieFactory {

	private CAMCookieFactory() {
	}

	/** The cookie of a cam_passport value; a null or unreadable value gives a cookie without passport. */
	public static CAMCookie createCAMCookie(String cookieValue) {
		return new CAMCookie(cookieValue);
	}
}
