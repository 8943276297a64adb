package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.soap.services.SoapException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for the load-modify-save updates of Content Manager objects.
 */
public class CMUpdateUtilities {

	/**
	 * Content Manager errors of a write that lost a race with another write: the object changed since it was read
	 * (its version no longer matches), or an object of the same name was added meanwhile. Reading the object again
	 * and repeating the write can succeed.
	 */
	private static final Set<String> RETRYABLE_ERROR_CODES = new HashSet<>(Arrays.asList("cmVersionMismatch", "cmDuplicateName"));

	private CMUpdateUtilities() {
	}

	/**
	 * @param e a fault of the Content Manager
	 * @return true if the update that failed may succeed when done again on a fresh copy
	 */
	public static boolean isRetryableException(SoapException e) {
		return RETRYABLE_ERROR_CODES.contains(e.getErrorCode());
	}
}
