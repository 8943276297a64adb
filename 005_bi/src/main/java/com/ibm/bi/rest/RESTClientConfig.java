package com.ibm.bi.rest;

import com.ibm.bi.platform.commons.http.BaseHttpClientConfig;

import javax.servlet.http.HttpServletRequest;

/**
 * The headers and cookies a RESTClient starts with. Built from a caller's request, the client acts
 * for that caller (its cookies, credential and XSRF headers, its logging transaction); built empty,
 * it acts for no one until a cookie, header or trust token is set.
 */
public class RESTClientConfig extends BaseHttpClientConfig {

	private String name;

	public RESTClientConfig() {
	}

	/**
	 * @param name
	 *            the name of the service the client works for, for the log
	 */
	public RESTClientConfig(String name) {
		this.name = name;
	}

	/**
	 * @param request
	 *            the caller's request, whose session and credentials the client passes on
	 */
	public RESTClientConfig(HttpServletRequest request) {
		initCookies(request);
		prePopulateRequestHeaders(request);
		setTransactionCookie();
	}

	public String getName() {
		return name;
	}
}
