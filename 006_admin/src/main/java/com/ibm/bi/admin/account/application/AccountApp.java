/*
 * Ties the REST client's lifecycle to the web application's. As a servlet context listener it
 * starts the shared REST client factory when the context comes up. On shutdown it stops the
 * built-in LDAP service if that was started, and only then shuts the REST client down. It also
 * registers the JAX-RS application under "v1".
 */
package com.ibm.bi.admin.account.application;

import com.ibm.bi.admin.account.configuration.AccountConfig;
import com.ibm.bi.admin.account.ldap.LdapServiceFactory;
import com.ibm.bi.admin.commons.utilities.AdminLogger;
import com.ibm.bi.admin.commons.utilities.AdminLoggerFactory;
import com.ibm.bi.rest.RESTClientFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@WebListener
@ApplicationPath(value = "v1")
public class AccountApp extends Application implements ServletContextListener {

	private static final AdminLogger logger = AdminLoggerFactory.getLogger(AccountApp.class);

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		RESTClientFactory.getInstance().startup();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		if (AccountConfig.isBuildInLDAPStarted()) {
			logger.info("ldap stop");
			LdapServiceFactory.stopLdap();
		}

		RESTClientFactory.getInstance().shutdown();
	}

}
