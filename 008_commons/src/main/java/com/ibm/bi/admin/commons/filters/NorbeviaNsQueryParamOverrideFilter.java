package com.ibm.bi.admin.commons.filters;

import java.io.IOException;
import java.util.Arrays;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter overriding the parameter addBuiltInObjects=true and query param.
 */
@WebFilter(filterName = "NorbeviaNsQueryParamOverrideFilter", urlPatterns = { "/v1/groups", "/v1/roles",
		"/v1/folders" }, dispatcherTypes = { DispatcherType.REQUEST, DispatcherType.FORWARD })
public class NorbeviaNsQueryParamOverrideFilter extends FilterBase implements Filter {

	private static final String PID = "pid";
	private static final Logger LOGGER = LoggerFactory.getLogger(NorbeviaNsQueryParamOverrideFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		LOGGER.info("NorbeviaNsQueryParamOverrideBasicFilter initialized");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;

		// We need to work around the limitation of having the parameter map of the
		// request being immutable
		Map<String, String[]> parameterMap = request.getParameterMap();
		Map<String, String[]> additionalParams = new HashMap<>(parameterMap);

		// This runs only when some pid value equals NORBEVIA_NS_ROOT exactly. The lookup is keyed on
		// the first pid value. If the match is a later value, the first value is returned
		// unchanged.
		if (parameterMap.containsKey(PID) && checkIfParameterContainsNorbeviaNs(parameterMap.get(PID))) {
			String tenantFolderId = getTenantNamespaceFolderId(httpRequest, additionalParams,
					parameterMap.get(PID)[0]);
			// This replaces every pid value with the single resolved id.
			additionalParams.put(PID, new String[] { tenantFolderId });
		}
		// Wrap the request so that added parameters are picked up by the servlet
		AdminRequestWrapper enhancedHttpRequest = new AdminRequestWrapper(httpRequest, false, additionalParams);
		chain.doFilter(enhancedHttpRequest, response);

	}

	// The match is exact and case-sensitive. It is true if any value matches.
	private boolean checkIfParameterContainsNorbeviaNs(String[] parameterValues) {
		return Arrays.stream(parameterValues).anyMatch(value -> NORBEVIA_NS_ROOT.equals(value));
	}

	@Override
	public void destroy() {
		// Nothing to destroy
	}

}
