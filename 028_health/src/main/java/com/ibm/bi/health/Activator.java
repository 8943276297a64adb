/*
 * OSGi bundle activator that installs a fresh health check registry as the shared default, adds
 * the application-state check under "wlpApps" unless turned off, and shuts down every shared
 * registry on stop.
 */
package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.health.SharedHealthCheckRegistries;
import com.ibm.bi.health.wlp.WlpAppStatesCheck;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	
	@Override
	public void start(BundleContext context) throws Exception {
		// This must run before getDefault on the next line, which needs a default to be set.
		SharedHealthCheckRegistries.setDefault("bi-health-registry", new HealthCheckRegistry());
		// Boolean.getBoolean is true only if the system property equals "true", ignoring case, so
		// an absent property leaves the check on.
		if(!Boolean.getBoolean("disableHealthCheck")) {
		SharedHealthCheckRegistries.getDefault().register("wlpApps", new WlpAppStatesCheck());
		}

		System.out.println("bi-health-feature started.");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Shutting down each named registry stops its background scheduling of async checks.
		SharedHealthCheckRegistries.names().forEach(n -> SharedHealthCheckRegistries.getOrCreate(n).shutdown());

		System.out.println("bi-health-feature stopped.");
	}

}
