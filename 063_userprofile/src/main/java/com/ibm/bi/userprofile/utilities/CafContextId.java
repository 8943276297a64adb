package com.ibm.bi.userprofile.utilities;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The CAF context ID of a session: a value that identifies the session to the clients (they send it back with
 * their requests) without exposing the passport ID it is derived from.
 */
public class CafContextId {

	private CafContextId() {
	}

	/**
	 * @param passportID the passport ID of the session
	 * @return its context ID: the SHA-256 digest of the passport ID, in hex
	 */
	public static String make(String passportID) {
		return DigestUtils.sha256Hex(passportID);
	}
}
