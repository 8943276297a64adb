package com.ibm.bi.admin.application;

import com.ibm.bi.admin.resources.system.LicenseUtils;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.SoapTransportFactory;
import com.netflix.config.DynamicStringProperty;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * 
 * A standard JAX-RS application enabling our resources to be served by the servlet container.
 * 
 * Contains the servlet context listener that starts the transports and tracks the production mode.
 */
@ApplicationPath("/v1/")
@WebListener
public class AdminServiceApplication extends Application implements ServletContextListener {

    public AdminServiceApplication() {
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // Called only to obtain the SOAP transport singleton during startup; the returned instance
        // is not kept.
        SoapTransportFactory.getInstance();
        // Started here and stopped in contextDestroyed, so the two calls must stay paired.
        RESTClientFactory.getInstance().startup();
        
		// Use an asynchronous callback to receive modifications of the license status property
		DynamicStringProperty stringProperty = LicenseUtils.getLicenseStatusProperty();
	    // The callback reads the property again when it runs, so each runtime change of the
	    // license status switches production mode.
	    stringProperty.addCallback(new Runnable() 
	    {
	        public void run() 
	        {   
	        	LicenseUtils.switchProductionMode(LicenseUtils.getLicenseStatusProperty().get());	        	
	        }
	    });
	    // check for the initial Production Mode configuration.
	    if (LicenseUtils.getLicenseStatusProperty().get().equals("")) {
	      // With no license status configured, startup falls back to non-production mode.
	      LicenseUtils.switchProductionMode("non-production");
	    }
	    else {
	      LicenseUtils.switchProductionMode(LicenseUtils.getLicenseStatusProperty().get());
	    }
		
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Counterpart of the startup() call in contextInitialized.
        RESTClientFactory.getInstance().shutdown();
    }
}
