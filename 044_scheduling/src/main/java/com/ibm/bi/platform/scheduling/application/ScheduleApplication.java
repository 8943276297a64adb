/*
 * Registers the REST application under the "v1" path and ties the shared REST client factory to
 * the servlet context's lifecycle. getClasses gives the runtime the two model providers, the
 * resource classes and the exception mapper. The same class also acts as a servlet listener: it
 * starts the REST client factory when the context initializes and shuts it down when the context
 * is destroyed, so outbound REST calls are expected only between those two events.
 */
package com.ibm.bi.platform.scheduling.application;

import com.ibm.bi.platform.scheduling.providers.BaseModelArrayProvider;
import com.ibm.bi.platform.scheduling.providers.BaseModelProvider;
import com.ibm.bi.platform.scheduling.resources.DataSetResource;
import com.ibm.bi.platform.scheduling.resources.ExecutionsResource;
import com.ibm.bi.platform.scheduling.resources.ReportResource;
import com.ibm.bi.platform.scheduling.resources.ScheduleResource;
import com.ibm.bi.platform.scheduling.resources.SubscriptionResource;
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
 * JAX-RS application definition to create the "schedule" service
 *
 */
@ApplicationPath("v1")
@WebListener
public class ScheduleApplication extends Application implements ServletContextListener
{

    @Override
    public Set<Class<?>> getClasses()
    {
        // A provider or resource missing from this array is not registered, so each new endpoint
        // class has to be listed here.
        Class<?>[] classes = new Class<?>[] { BaseModelProvider.class, BaseModelArrayProvider.class,
                ReportResource.class, SubscriptionResource.class, ScheduleResource.class, ExecutionsResource.class,
                ScheduleExceptionMapper.class,DataSetResource.class };
        // The classes go into a set, so a class listed twice is registered only once.
        return new HashSet<Class<?>>(Arrays.asList(classes));
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        RESTClientFactory.getInstance().shutdown();
    }

    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        RESTClientFactory.getInstance().startup();
    }

}
