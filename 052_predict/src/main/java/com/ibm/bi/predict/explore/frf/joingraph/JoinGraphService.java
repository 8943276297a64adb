/*
 * Requests the join graph of one module through the inherited BIService GET.
 */
package com.ibm.bi.predict.explore.frf.joingraph;

import com.ibm.bi.predict.thirdparty.BIService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Provide access to the JoinGraph using in the third-party dependent REST calls.
 * 
 */
public class JoinGraphService extends BIService {

	/**
	 * The %s is filled with the store id as given, without URL encoding.
	 */
	private static final String JOINGRAPH_URL = "/bi/v1/metadata/modules/%s/joingraph";

	public JoinGraphService(Map<String, Object> httpContext) {
		super(httpContext);
	}

	public JSONObject joinGraph(String storeId) throws JSONException, IOException {
		return get(String.format(JOINGRAPH_URL, storeId));
	}
}
