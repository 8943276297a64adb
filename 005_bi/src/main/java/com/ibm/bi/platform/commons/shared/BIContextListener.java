package com.ibm.bi.platform.commons.shared;

import com.ibm.bi.rest.RESTClientFactory;

import javax.annotation.Resource;
import javax.enterprise.concurrent.ManagedExecutorService;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ServletContextListener} implementation that provides the following functions:
 * <ol>
 * <li>sets the execution service for use during request processing</li>
 * <li>starts up and shuts down the REST client factory, if it is available</li>
 * </ol>
 */
@WebListener
public class BIContextListener implements ServletContextListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(BIContextListener.class);

    /**
     * The {@link ManagedExecutorService} instance to add to the servlet context.
     */
    @Resource(lookup = "concurrent/biExecSvc")
    private ManagedExecutorService execSvc;

    /**
     * The context path for the current servlet context. Only set during {@link #contextInitialized(ServletContextEvent)}.
     */
    private String contextPath = null;

    /**
     * Default constructor. Empty.
     */
    public BIContextListener() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void contextDestroyed(ServletContextEvent ctxEvent) {
        try {
            Class.forName("com.ibm.bi.rest.RESTClientFactory");
            // If we get here, shutdown client factory to clean up thread
            RESTClientFactory.getInstance().shutdown();
        } catch( ClassNotFoundException e ) {
            // Ignored
        }
        LOGGER.info("{} destroyed.",contextPath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void contextInitialized(ServletContextEvent ctxEvent) {
        // Add execSvc to context for use elsewhere
        ctxEvent.getServletContext().setAttribute("execSvc", execSvc);
        
        // Get context path
        contextPath = ctxEvent.getServletContext().getContextPath();

        try {
            Class.forName("com.ibm.bi.rest.RESTClientFactory");
            // If we get here, start up the REST client factory with the context path
            // minus its leading slash
            RESTClientFactory.getInstance().startup(contextPath != null && contextPath.startsWith("/") ? contextPath.substring(1) : contextPath);
        } catch( ClassNotFoundException e ) {
            // Ignored
        }
        
        LOGGER.info("{} initialized.",contextPath);
    }
}
