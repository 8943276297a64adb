/*
 * Lazily creates a SecureGatewayUtils object on the first getInstance call and returns that stored
 * object on later calls; the class has no other methods.
 */
package com.ibm.bi.admin.securegateway.utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureGatewayUtils {
	private static final Logger LOG = LoggerFactory.getLogger(SecureGatewayUtils.class);
	// Singleton

	private static SecureGatewayUtils instance = null;

	public static SecureGatewayUtils getInstance() {
		if (instance == null) {
			instance = new SecureGatewayUtils();
		}
		return instance;
	}

}
