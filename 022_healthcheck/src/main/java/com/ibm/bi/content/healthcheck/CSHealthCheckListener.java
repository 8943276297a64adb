/*
 * Creates one ContentMetrics instance per listener and shares it two ways: it is stored in the
 * servlet context under "ContentServiceMetrics", and it is passed to each CSHealthCheck this
 * listener builds. Request-side code and the health check therefore count and reset the same
 * counters.
 */
package com.ibm.bi.content.healthcheck;

import com.codahale.metrics.health.HealthCheck;
import com.ibm.bi.content.apps.resources.filters.ContentMetrics;
import com.ibm.bi.health.HealthContextListener;

import javax.servlet.ServletContextEvent;
import javax.servlet.annotation.WebListener;

@WebListener
public class CSHealthCheckListener extends HealthContextListener
{
	private ContentMetrics metrics;

	public CSHealthCheckListener()
	{
		super();
		metrics = new ContentMetrics();
	}

	@Override
	public void contextInitialized(ServletContextEvent ctxEvent)
	{
		// The attribute is stored before the base listener's initialization runs.
		ctxEvent.getServletContext().setAttribute("ContentServiceMetrics", this.metrics);
		super.contextInitialized(ctxEvent);
	}

	@Override
	protected HealthCheck getHealthCheck()
	{
		return new CSHealthCheck(this.metrics);
	}
}
