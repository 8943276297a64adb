/*
 * Registers the collaboration REST API under the "v1" application path and manages two shared
 * helpers over the web application's lifetime. getClasses lists the exception mapper, the resource
 * classes and a multipart body provider for the JAX-RS runtime. As a servlet context listener, the
 * class starts the REST client factory and then the CM trust setter when the context starts, and
 * shuts them down in reverse order when it is destroyed. Both lifecycle methods get these helpers
 * through package-private accessors, so a subclass in the same package can substitute them.
 */
package com.ibm.bi.collaboration.application;

import com.ibm.bi.collaboration.auth.SlackAuthResource;
import com.ibm.bi.collaboration.config.CollaborationConfigResource;
import com.ibm.bi.collaboration.exceptions.CollaborationExceptionMapper;
import com.ibm.bi.collaboration.resources.ProvidersResource;
import com.ibm.bi.collaboration.resources.email.EmailMRUResource;
import com.ibm.bi.collaboration.resources.email.EmailProviderResource;
import com.ibm.bi.collaboration.resources.namespace.search.NamespaceSearchResource;
import com.ibm.bi.collaboration.resources.proxy.Html2CanvasProxyResource;
import com.ibm.bi.collaboration.resources.slack.SlackProviderResource;
import com.ibm.bi.collaboration.resources.slack.SlackWorkspaceResource;
import com.ibm.bi.collaboration.resources.teams.TeamsProviderResource;
import com.ibm.bi.collaboration.utilities.CMTrustSetter;
import com.ibm.bi.rest.RESTClientFactory;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.apache.wink.common.internal.providers.multipart.InMultiPartProvider;

/**
 * The base class of collaboration application.
 */
@ApplicationPath("v1")
@WebListener
public class CollaborationServiceApplication extends Application implements ServletContextListener{
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.ws.rs.core.Application#getClasses()
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// A new set is built on every call; being a HashSet, its iteration order carries no
		// meaning.
		final Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(CollaborationExceptionMapper.class);
		classes.add(SlackAuthResource.class);
		classes.add(ProvidersResource.class);
		classes.add(SlackProviderResource.class);
		classes.add(SlackWorkspaceResource.class);
		classes.add(TeamsProviderResource.class);
		classes.add(EmailProviderResource.class);
		classes.add(CollaborationConfigResource.class);
		classes.add(NamespaceSearchResource.class);
		classes.add(EmailMRUResource.class);
		classes.add(Html2CanvasProxyResource.class);
		// The Wink multipart provider lets resources read multipart request bodies.
		classes.add(InMultiPartProvider.class);
		return classes;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		// The factory is started before the trust setter, and contextDestroyed stops them in the
		// opposite order.
		createRESTClientFactory().startup();
		getCMTrustSetter().startup();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		getCMTrustSetter().shutdown();
		createRESTClientFactory().shutdown();
	}

	/**
	 * Package-private so a subclass in this package can supply a different factory to both
	 * lifecycle methods.
	 */
	RESTClientFactory createRESTClientFactory(){
		return RESTClientFactory.getInstance();
	}

	CMTrustSetter getCMTrustSetter() {
		return CMTrustSetter.getInstance();
	}
	
}
