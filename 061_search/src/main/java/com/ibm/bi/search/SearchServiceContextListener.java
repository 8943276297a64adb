package com.ibm.bi.search;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.search.util.BIConfig;
import com.ibm.bi.search.util.PollingBiConfig;

import java.lang.invoke.MethodHandles;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defers service startup until the BI configuration reports ready, instead of starting when the
 * context starts.
 */
public class SearchServiceContextListener implements ServletContextListener {
    
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static BIConfig biConfig = new PollingBiConfig();
    
    /**
     * This method is called when the servlet Context is initialized
     */
    @Override
    public void contextInitialized(ServletContextEvent servletContexEvent) {
        LOG.info("Waiting for BI configuration to be ready.");
        try {
            // Startup is passed as a callback. Exceptions are logged and not rethrown, so
            // contextInitialized always returns normally.
            biConfig.callWhenReady(this::initializeSearchService);
        } catch (Exception e) {
            LOG.error("Context initialization has failed.", e);
        }
    }
    
    /**
     * Call static method to start the service.
     */
    private void initializeSearchService(ConfigurationPropertyFactory configFactory) {
        SearchService.initialize();
    }

    /**
     * This method is invoked when the Servlet Context (the Web Application) is undeployed or
     * Application Server shuts down.
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContexEvent) {
        // Runs even if startup never happened or failed.
        SearchService.terminate();
    }
    
    public static void setBiConfigForTesting(BIConfig testConfig) {
        biConfig = testConfig;
    }
    
    /**
     * Restores a fresh PollingBiConfig so a test configuration does not carry over.
     */
    public static void reset() {
        biConfig = new PollingBiConfig();
    }
    
}
