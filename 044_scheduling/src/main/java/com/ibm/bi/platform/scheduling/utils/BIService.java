package com.ibm.bi.platform.scheduling.utils;

/**
 * The paths of the BI REST services, which the gateway serves at /bi/v1.
 */
public final class BIService {

	/** The BI context root */
	private static final String CONTEXT_ROOT = "/bi";

	/** The path of the BI services */
	private static final String PATH = CONTEXT_ROOT + "/v1";

	private BIService() {
	}

	/**
	 * @return the BI context root, "/bi"
	 */
	public static String getContextRoot() {
		return CONTEXT_ROOT;
	}

	/**
	 * The segments joined by "/" below the service path: ("objects", "i1", "items") gives
	 * "/bi/v1/objects/i1/items".
	 */
	public static String getPath(String... segments) {
		StringBuilder path = new StringBuilder(PATH);
		for (String segment : segments) {
			path.append('/').append(segment);
		}
		return path.toString();
	}
}
