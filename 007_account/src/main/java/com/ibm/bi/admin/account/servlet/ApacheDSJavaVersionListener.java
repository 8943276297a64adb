package com.ibm.bi.admin.account.servlet;

import com.ibm.bi.admin.account.server.ApacheDSJavaVersion;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Prepares the LDAP library for this Java version (see ApacheDSJavaVersion) before AccountServlet
 * starts the built-in LDAP server. Registered in web.xml, ahead of the servlet.
 */
public class ApacheDSJavaVersionListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ApacheDSJavaVersion.prepare();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}
}
