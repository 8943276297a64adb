/*
 * Registers the JAX-RS application under /api and, as a servlet context listener, ties the shared
 * REST client factory to the web application's lifetime. The factory is started when the context
 * initializes, named after the context path, and shut down when the context is destroyed.
 */
package com.ibm.bi.api;

import com.ibm.bi.rest.RESTClientFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root Application class that defines the application, mapping '/api' to where the JAX-RS
 * resources are located.
 */
@WebListener
@ApplicationPath("/api")
public class BIApiApplication extends Application implements ServletContextListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(BIApiApplication.class);

  public BIApiApplication() {
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    RESTClientFactory.getInstance().shutdown();
  }

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    LOGGER.info("Initialized BIApiApplication");
    RESTClientFactory.getInstance().startup(contextName(sce.getServletContext()));
  }

  private String contextName(ServletContext servletContext) {
    String ctx = servletContext.getContextPath();
    // A leading slash is dropped, so a context path of /bi gives bi, while the root context's
    // empty path stays empty.
    return ctx.startsWith("/") ? ctx.substring(1) : ctx;
  }
}
