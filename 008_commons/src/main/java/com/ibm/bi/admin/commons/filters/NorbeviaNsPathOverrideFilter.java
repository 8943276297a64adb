package com.ibm.bi.admin.commons.filters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter overriding the path /v1/namespaces/xOg__/... to point to the other resources.
 */
@WebFilter(filterName = "NorbeviaNsPathOverrideFilter", urlPatterns = {
		"/v1/namespaces/*" }, dispatcherTypes = { DispatcherType.REQUEST, DispatcherType.FORWARD })
public class NorbeviaNsPathOverrideFilter extends FilterBase implements Filter {

	private static final String V1 = "/v1";
	private static final Logger LOGGER = LoggerFactory.getLogger(NorbeviaNsPathOverrideFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		LOGGER.info("NorbeviaNsPathOverrideBasicFilter initialized");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String oldPath = httpRequest.getRequestURI();

		// We need to work around the limitation of having the parameter map of the
		// request being immutable
		Map<String, String[]> parameterMap = request.getParameterMap();
		Map<String, String[]> additionalParams = new HashMap<>(parameterMap);

		// Only URIs containing NORBEVIA_NS_ROOT are rewritten. All other requests pass down the
		// chain unchanged.
		if (StringUtils.contains(oldPath, NORBEVIA_NS_ROOT)) {
			// The mutable copy is passed so the lookup can add addBuiltinObjects=true before the
			// request is forwarded.
			String tenantFolderId = getTenantNamespaceFolderId(httpRequest, additionalParams, NORBEVIA_NS_ROOT);
			// Getting NORBEVIA_NS_ROOT back means no tenant folder was found or the lookup failed,
			// so the original path is served.
			if (!tenantFolderId.equals(NORBEVIA_NS_ROOT)) {

				// we need to forward to the new URI, request and response
				int i = oldPath.indexOf(V1);
				// The dispatcher needs a context-relative path, so the context prefix is dropped.
				// For example, "/ctx/v1/namespaces/..." becomes "/v1/namespaces/...".
				String path = oldPath.substring(i);
				String newPath = path.replace(NORBEVIA_NS_ROOT, tenantFolderId);

				// Wrap the request so that added parameters are picked up by the servlet
				AdminRequestWrapper enhancedHttpRequest = new AdminRequestWrapper(httpRequest, false, additionalParams);
				// The forward re-enters this filter as a FORWARD dispatch, now with the tenant
				// folder id in place of NORBEVIA_NS_ROOT.
				request.getRequestDispatcher(newPath).forward(enhancedHttpRequest, response);
			} else {
				// fall back to CA
				chain.doFilter(request, response);
			}

		} else {
			chain.doFilter(request, response);
		}

	}

	@Override
	public void destroy() {

	}

}
