package com.ibm.bi.configweb;

import com.ibm.bi.config.ConfigurationFactory;
import com.ibm.bi.config.external.flipper.FlipperRESTFactory;
import com.ibm.bi.configweb.utils.ConfigResourceLoader;
import com.ibm.bi.rest.RESTClientFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
@ApplicationPath("/v1")
public class ConfigurationApplication extends Application implements ServletContextListener 
{   
	private static Logger log = LoggerFactory.getLogger(ConfigurationApplication.class);

	private static ServletContext servletContext;
	private static ConfigResourceLoader resourceLoader;

	//================= ServletContextListener Interface =======================//	
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		FlipperRESTFactory.getInstance().shutdown();
		RESTClientFactory.getInstance().shutdown();
	}

	@Override
	public void contextInitialized(ServletContextEvent event) 
	{
		log.debug("contextInitialized");
		RESTClientFactory.getInstance().startup();
		FlipperRESTFactory.getInstance().startup();

		// The flipper store answers only once the host has started all web applications and opened
		// its ports, so the configuration waits for it off the start thread; requests wait in
		// ConfigurationFactory.getInstance() until it is there.
		new Thread(ConfigurationFactory::getInstance, "ConfigurationFactory-startup").start();
		if(servletContext == null)
		{
			servletContext = event.getServletContext();
			resourceLoader = new ConfigResourceLoader(servletContext);
		}
	}

	/*
	 * Accessors
	 */
	public static ConfigResourceLoader getConfigResourceLoader() {
		return resourceLoader;
	}
	
	public static ServletContext getServletContext(){
		return servletContext;
	}
}
