/*
 * Ties the lifetime of the shared REST client factory to the web application: it starts when the
 * context initializes and shuts down when the context is destroyed.
 */
package com.ibm.bi.platform.synchromesh.rs.applications;

import com.ibm.bi.rest.RESTClientFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class SynchromeshServletContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        RESTClientFactory.getInstance().startup();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        RESTClientFactory.getInstance().shutdown();
    }

}
