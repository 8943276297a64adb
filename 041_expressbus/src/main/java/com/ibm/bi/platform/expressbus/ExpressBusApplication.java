package com.ibm.bi.platform.expressbus;

import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.SoapTransportFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * The main entry point to the ExpressBus service.
 */
@WebListener
@ApplicationPath("v1")
public class ExpressBusApplication extends Application implements ServletContextListener {


    /**
     * Handler for ServletContextListener.contextInitialized()
     * Ensures SoapTransportFactory is initialized
     */
    @Override
    public void contextInitialized( ServletContextEvent event )
    {
        // Ensure SoapTransportFactory is initialized
        SoapTransportFactory.getInstance();
        // SoapTransportFactory is created first, before any request arrives. Then the REST client
        // factory is started under the name expressbus.
        RESTClientFactory.getInstance().startup( "expressbus" );
    }

    /**
     * Handler for ServletContextListener.contextDestroyed().
     * Invokes RESTClientFactory shutdown()
     */
    @Override
    public void contextDestroyed( ServletContextEvent event )
    {
        // Only the REST client factory is shut down here; SoapTransportFactory is not.
        RESTClientFactory.getInstance().shutdown();
    }
}
