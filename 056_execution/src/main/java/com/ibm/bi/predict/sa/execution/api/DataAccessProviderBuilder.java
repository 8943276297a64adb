/*
 * Builds a DataAccessProvider from a JSON configuration object; usable as a lambda.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;

import org.apache.commons.json.JSONObject;

@FunctionalInterface
public interface DataAccessProviderBuilder {
	public DataAccessProvider make(JSONObject config);
}
