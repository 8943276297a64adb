/*
 * Declares the JAX-RS application under /v1, so its endpoints answer at /v1/modules/update,
 * /v1/resources/version and /v1/resources/batch. The class set is filled once in a static block
 * and handed to the runtime on request.
 */
package com.ibm.bi.platform.synchromesh.rs.applications;

import com.ibm.bi.platform.synchromesh.rs.endpoints.Modules;
import com.ibm.bi.platform.synchromesh.rs.endpoints.Resources;
import com.ibm.bi.rs.TrustVerificationFilter;
import com.ibm.websphere.jaxrs.providers.json4j.JSON4JArrayProvider;
import com.ibm.websphere.jaxrs.providers.json4j.JSON4JObjectProvider;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/v1")
public class SynchromeshApplication extends Application {
	/**
	 * Shared by every instance, and getClasses returns this same set rather than a copy.
	 */
	private static final Set<Class<?>> classes = new HashSet<Class<?>>();

	static {
		classes.add(Modules.class);
		classes.add(Resources.class);

		// Trust filter and JSON providers for MediaType.APPLICATION_JSON
		classes.add(TrustVerificationFilter.class );
		classes.add(JSON4JObjectProvider.class);
		classes.add(JSON4JArrayProvider.class);
	}

	@Override
	public Set<Class<?>> getClasses() {
		return classes;
	}
}
