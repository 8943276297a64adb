/*
 * Hands out one shared LdapService, created as an LdapJndiImpl on the first request under the
 * class lock and reused after that; the start and stop hooks have empty bodies.
 */
package com.ibm.bi.admin.account.ldap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapServiceFactory {

	private static LdapService singleInstance = null;
	private static final Logger logger = LoggerFactory.getLogger(LdapServiceFactory.class);
	public static final synchronized LdapService getLdapServiceInstance() {
		if (singleInstance == null) {
				singleInstance = new LdapJndiImpl();
				logger.info("starting local LDAP client.");
		}
		return singleInstance;
	}

	public static synchronized void startUpLdap() {
	}
	public static void stopLdap() {
	}
}
