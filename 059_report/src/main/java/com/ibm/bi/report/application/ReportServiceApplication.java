/*
 * Registers the report service's JAX-RS resources and exception mappers under the v1 path. As a
 * servlet context listener, it also starts and stops shared services along with the web
 * application. On startup the Rsvp manager is initialized only when configuration says not to use
 * the dispatcher, and then the REST client factory starts. Shutdown runs in the reverse order: it
 * stops the REST client first, then terminates the manager under the same condition.
 */
package com.ibm.bi.report.application;

import com.ibm.bi.report.exceptions.ReportExceptionMapper;
import com.ibm.bi.report.exceptions.SoapExceptionMapper;
import com.ibm.bi.report.resources.BaseResource;
import com.ibm.bi.report.resources.PingResource;
import com.ibm.bi.report.resources.ReportResource;
import com.ibm.bi.report.rsvpmanager.RsvpManagerFactory;
import com.ibm.bi.report.utilities.ReportServiceConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/** 
* The root class for the Report Service
*/

@ApplicationPath("v1")
@WebListener
public class ReportServiceApplication extends Application implements ServletContextListener
{
	
	private static final String applicationContext = "/report-service";
	
	
	@Override
	public Set<Class<?>> getClasses() 
	{
		// Both mappers are registered; JAX-RS picks ReportExceptionMapper for ReportException as
		// the closer type match, leaving SoapExceptionMapper for every other Exception.
		Class<?>classes[] = { BaseResource.class, ReportResource.class, SoapExceptionMapper.class, ReportExceptionMapper.class, PingResource.class };
		return new HashSet<Class<?>>(Arrays.asList(classes));
	}
	public static String getApplicationContext()
	{
		return applicationContext;
	}

    @Override
    public void contextDestroyed(ServletContextEvent arg0)
    {
        RESTClientFactory.getInstance().shutdown();
        // Mirrors the check in contextInitialized so that terminate is paired with initialize.
        if( ! ReportServiceConfig.getInstance().getUseDispatcher() )
        {
            RsvpManagerFactory.getInstance().terminate();
        }
    }
    
    @Override
    public void contextInitialized(ServletContextEvent sce)
    {
        if( ! ReportServiceConfig.getInstance().getUseDispatcher() )
        {
            RsvpManagerFactory.getInstance().initialize();
        }
        // substring(1) drops the leading slash, so startup receives "report-service".
        RESTClientFactory.getInstance().startup(getApplicationContext().substring(1));
    }
}
