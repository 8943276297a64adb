package com.ibm.bi.predict.explore.frf.moser;

import com.ibm.bi.predict.thirdparty.BIService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * This service handles REST calls to Moser. 
 */
public class MoserService extends BIService {
	
	/**
	 * Service to access Module
	 */
	static final String MODULES_URL       = "/bi/v1/metadata/modules/";
	
	/**
	 * Service to access base Module
	 */
	static final String BASE_MODULES_URL  = "/bi/v1/metadata/base_modules/";

	/**
	 * Constructor sets up http context for REST invocations
	 * @param httpContext - Http context used for the invocation
	 */
	public MoserService( Map<String, Object> httpContext) {
		super(httpContext);
	}

	/**
	 * Uses HTTP Rest call for obtaining module information from Moser.
	 * 
	 * @param moduleId
	 *            - the id of the module to get
	 * @return JSONObject
	 * @throws IOException
	 * @throws JSONException  
	 */
	public JSONObject module(String moduleId) throws IOException, JSONException {
		// The module id is appended directly to the path. For example, "m1" gives
		// "/bi/v1/metadata/modules/m1".
		return get(MODULES_URL + moduleId);
	}
}
