/*
 * Declares the JAX-RS application under "v1". As a servlet context listener, it starts the shared
 * REST client factory when the web app starts.
 */
package com.ibm.bi.norbevia.content.core.application;

import com.ibm.bi.rest.RESTClientFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@WebListener
@ApplicationPath("v1")
public class ContentServiceApplication extends Application implements
		ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		RESTClientFactory rcf = RESTClientFactory.getInstance();
		rcf.startup();
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// Pairs with the startup call in contextInitialized when the web app stops.
		RESTClientFactory rcf = RESTClientFactory.getInstance();
		rcf.shutdown();
	}
}
