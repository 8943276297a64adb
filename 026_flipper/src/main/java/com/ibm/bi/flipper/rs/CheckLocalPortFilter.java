/*
 * Filter on every path that answers HTTP requests with 403 unless the filter is disabled, the path
 * starts with /diag, the request arrived on the one allowed local port, or SysAdminAuthenticator
 * accepts the caller as a system administrator. init starts the shared REST client factory, then
 * reads the allowed port from the servlet context init parameter named by LOCALPORTINITPARAM. If
 * that parameter is missing or not a valid port, allowedPort stays -1, which no request port
 * equals.
 */
package com.ibm.bi.flipper.rs;

import com.ibm.bi.flipper.auth.SysAdminAuthenticator;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebFilter(
		urlPatterns = {"/*"},
		dispatcherTypes = {DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.ASYNC}
)
public class CheckLocalPortFilter implements Filter {
	private static final Logger LOGGER = LoggerFactory.getLogger(CheckLocalPortFilter.class);
	
	boolean enabled;
	// Starts as NOPORTSET, so a filter whose init found no valid port matches no real local port.
	int allowedPort = NOPORTSET;
	final static int NOPORTSET = -1;
	private SysAdminAuthenticator sysAdminAuthenticator;
	
	public final static String LOCALPORTINITPARAM = "com.ibm.bi.authenticatedsslport";

	static final String SYSTEM_PROP_DISABLE = "disable-port-check-filter";
	
	public CheckLocalPortFilter() {
		this.sysAdminAuthenticator = new SysAdminAuthenticator();
	}
	
	// Package-private constructor letting a caller supply the authenticator instead of creating a
	// new one.
	CheckLocalPortFilter(SysAdminAuthenticator sysAdminAuthenticator) {
		this.sysAdminAuthenticator = sysAdminAuthenticator;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		if (request instanceof HttpServletRequest) {
			final HttpServletRequest req = (HttpServletRequest) request;
			int requestPort = req.getLocalPort();
			// A blocked request gets 403 with no body and the chain is not called, so no resource
			// sees it.
			if (isBlockedRequest(requestPort, req)) {
				((HttpServletResponse)response).setStatus(HttpServletResponse.SC_FORBIDDEN);
				LOGGER.info("Blocked because request local port {} != {} for request {}", 
								requestPort, allowedPort, ((HttpServletRequest)request).getRequestURI());
				return;
			} else {
				chain.doFilter(request, response);
			}
		} else {
			// Only HTTP requests are handled, because the checks need the local port and path
			// info.
			throw new ServletException("unexpected non-http request");
		}
	}
	
	// The checks run in order and the first one that allows the request returns false; the
	// sysadmin identity check is reached only when the port does not match.
	boolean isBlockedRequest(int requestPort, HttpServletRequest request) {
		if (! enabled) {
			return false; // this security feature is disabled
		} else if (StringUtils.startsWith(request.getPathInfo(), "/diag")) {
			return false; // allow diag api
		} else if (requestPort == allowedPort) {
			return false; // allow service
		} else if (sysAdminAuthenticator.validateUserIdentityAsSysAdmin(request)) {
			return false; // allow system administrators
		} else {
			return true; // block service
		}
	}
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		RESTClientFactory.getInstance().startup(5);
		doInit(config);
	}
	
	void doInit(FilterConfig config) throws ServletException {
		// Boolean.getBoolean is true only when the system property exists and equals true in any
		// case, so an unset property leaves the filter enabled.
		enabled = ! Boolean.getBoolean(SYSTEM_PROP_DISABLE);
		String securePortStr = config.getServletContext().getInitParameter(LOCALPORTINITPARAM);
		if (StringUtils.isEmpty(securePortStr)){
			LOGGER.error("mandatory context init parameter \""+LOCALPORTINITPARAM+
					"\" is missing. All requests will be blocked!");
			// Returning here leaves allowedPort at NOPORTSET.
			return;
		}
		allowedPort = parsePort(securePortStr);
	}

	private int parsePort(String securePort) {
		// Examples: "8443" gives 8443; "abc" cannot be parsed and gives NOPORTSET; "0" and "70000"
		// parse but fall outside 1 to 65535 and are reset to NOPORTSET.
		int port = NumberUtils.toInt(securePort, NOPORTSET);
		if (port < 1 || port > 65535) {
			LOGGER.error("invalid or out of bound port number {}.  All requests will be blocked!", securePort);
			port = NOPORTSET;
		}
		return port;
	}
}
