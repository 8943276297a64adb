package com.ibm.bi.rest;

import com.ibm.bi.platform.commons.http.BIHttpClientPool;

import javax.servlet.http.HttpServletRequest;

/**
 * Hands out RESTClients that share one pool of HTTP connections. startup and shutdown start and
 * stop the pool; a client asked for while the pool is stopped starts it again.
 */
public class RESTClientFactory {

	private static final RESTClientFactory instance = new RESTClientFactory();

	private final BIHttpClientPool pool = new BIHttpClientPool();

	RESTClientFactory() {
	}

	public static RESTClientFactory getInstance() {
		return instance;
	}

	public void startup() {
		pool.initialize();
	}

	/**
	 * @param contextName
	 *            the name of the web application, for the log
	 */
	public void startup(String contextName) {
		pool.initialize(contextName);
	}

	/**
	 * @param maxConnections
	 *            how many connections to one host:port may be open at once
	 */
	public void startup(int maxConnections) {
		pool.initialize(null, maxConnections);
	}

	public void shutdown() {
		pool.shutdown();
	}

	/**
	 * @return a client that starts with the headers and cookies of config; the caller closes it
	 */
	public RESTClient getClient(RESTClientConfig config) {
		return new RESTClient(pool.getClient(), config);
	}

	/**
	 * @return a client that acts for the caller of request (its cookies, credential and XSRF
	 *         headers); the caller closes it
	 */
	public RESTClient getClient(HttpServletRequest request) {
		return getClient(new RESTClientConfig(request));
	}
}
