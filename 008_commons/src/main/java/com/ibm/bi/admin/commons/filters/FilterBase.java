package com.ibm.bi.admin.commons.filters;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the Norbevia namespace filters.
 */
public class FilterBase {
	private static final Logger LOGGER = LoggerFactory.getLogger(FilterBase.class);
	static final String NORBEVIA_NS_ROOT = "xOg__";
	private static final String UPS = "/bi/v1/users/~/user_profile_settings";
	private static final String NAMESPACE_FOLDER = "rootFolder_NorbeviaNamespace";
	private static final String ADD_BUILTIN_OBJECTS = "addBuiltinObjects";

	/**
	 * Only NORBEVIA_NS_ROOT triggers a lookup. Any other value, null included, is returned as is.
	 */
	String getTenantNamespaceFolderId(HttpServletRequest servletRequest, Map<String, String[]> parameterMap,
			String paramValue) {
		if (StringUtils.equals(paramValue, NORBEVIA_NS_ROOT)) {
			return getNamespaceFolder(servletRequest, parameterMap);
		} else {
			return paramValue;
		}
	}

	/**
	 * Reads the caller's user profile settings. Returns the folder id stored there, or
	 * NORBEVIA_NS_ROOT when the setting is absent or the call throws IOException. May add
	 * addBuiltinObjects=true to parameterMap.
	 */
	String getNamespaceFolder(HttpServletRequest servletRequest, Map<String, String[]> parameterMap) {
		String nsf = NORBEVIA_NS_ROOT;
		try (RESTClient client = getCARESTClient(servletRequest)) {
			JsonObject ups = client.getResource(UPS, "application/json");
			if (ups != null && ups.containsKey(NAMESPACE_FOLDER)) {
				nsf = ups.getString(NAMESPACE_FOLDER);
				// A value supplied by the caller for addBuiltinObjects is never overwritten.
				if (!nsf.isEmpty() && !nsf.equals(NORBEVIA_NS_ROOT) && !parameterMap.containsKey(ADD_BUILTIN_OBJECTS)) {
					parameterMap.put(ADD_BUILTIN_OBJECTS, new String[] { "true" });
				}
			} else {
				// Default Norbevia folder
				nsf = NORBEVIA_NS_ROOT;
			}
		} catch (IOException e) {
			// nsf keeps whatever it held when the failure happened.
			LOGGER.error(e.getMessage(), e);
		}
		return StringUtils.isNotEmpty(nsf) ? nsf : NORBEVIA_NS_ROOT;
	}

	RESTClient getCARESTClient(HttpServletRequest servletRequest) {
		return RESTClientFactory.getInstance().getClient(servletRequest);
	}

}
