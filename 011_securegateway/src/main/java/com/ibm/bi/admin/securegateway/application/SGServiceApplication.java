package com.ibm.bi.admin.securegateway.application;

import com.ibm.bi.admin.securegateway.configuration.SecureGatewayConfiguration;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.SoapTransportFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * Registered both as a context listener and as the JAX-RS application under /v1, so the singletons
 * below exist before any service servlet handles requests.
 */
@WebListener
@ApplicationPath("/v1")
public class SGServiceApplication  extends Application implements ServletContextListener {
	
	// ctx listener callback before service servlet initialization
	@Override
    public void contextInitialized(ServletContextEvent event) {
		// initial the configuration
		SecureGatewayConfiguration.getInstance();

		// initialize the SoapTransportFactory instance
		SoapTransportFactory.getInstance();
        
        // Initializing RESTClientFactory Instance
        RESTClientFactory.getInstance().startup("sg-service");
    }
	
	// servlet ctx is being torn down, this allows us to clean up some stuff
    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Pairs with startup("sg-service") in contextInitialized.
        RESTClientFactory.getInstance().shutdown();
    }
}
