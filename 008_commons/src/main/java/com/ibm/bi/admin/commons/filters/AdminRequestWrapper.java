package com.ibm.bi.admin.commons.filters;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request whose parameters are the given map. When mergeParameters is true, the parameters of the
 * wrapped request that the map does not hold are kept as well; otherwise the map replaces them.
 */
public class AdminRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameters;

	public AdminRequestWrapper(HttpServletRequest request, boolean mergeParameters, Map<String, String[]> parameters) {
		super(request);
		Map<String, String[]> all = new HashMap<>();
		if (mergeParameters) {
			all.putAll(request.getParameterMap());
		}
		all.putAll(parameters);
		this.parameters = Collections.unmodifiableMap(all);
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return parameters;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}
}
