/*
 * Registers one health check in the shared default registry when the servlet context starts,
 * unless the system property disableHealthCheck is true. The check's name is the context name,
 * which a subclass may preset; a subclass can also override getHealthCheck to supply a real check.
 * Any other check replaces whatever is already registered under that name, but the default check
 * never replaces an existing one.
 */
package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.health.SharedHealthCheckRegistries;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base health context listener which sets up a default health check.
 * 
 * Set {@code contextName}, as your servlet's context could be "/".
 * 
 */
@WebListener
public class HealthContextListener implements ServletContextListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(HealthContextListener.class);
	protected String contextName = null;
	protected ServletContext context;

	@Override
	public void contextDestroyed(ServletContextEvent ctxEvent) {
		LOGGER.info("{} destroyed.", contextName);
	}

	@Override
	public void contextInitialized(ServletContextEvent ctxEvent) {
		context = ctxEvent.getServletContext();
		// A preset value is kept; otherwise the context path minus its leading slash is used, e.g.
		// "/bi" gives "bi".
		if (StringUtils.isEmpty(contextName))
			contextName = StringUtils.substring(context.getContextPath(), 1);
		if (!Boolean.getBoolean("disableHealthCheck"))
			setHealthCheck(getHealthCheck());
		LOGGER.info("{} initialized.", contextName);
	}

	protected HealthCheck getHealthCheck() {
		return new DefaultHealthCheck();
	}

	void setHealthCheck(HealthCheck healthCheck) {
		HealthCheckRegistry reg = getRegistry();
		final HealthCheck existing = reg.getHealthCheck(contextName);
		if (existing != null) {
			// The default check gives way to any check already registered, whatever its type.
			if (healthCheck instanceof DefaultHealthCheck) {
				return;
			} else {
				reg.unregister(contextName);
			}
		}
		reg.register(contextName, healthCheck);
	}

	HealthCheckRegistry getRegistry() {
		try {
			return SharedHealthCheckRegistries.getDefault();
		} catch (IllegalStateException e) {
			LOGGER.error("Default Health Registry not set!", e);
			// Rethrown so context startup fails, since the default registry must already be set
			// before this listener runs.
			throw e;
		}
	}
}
