/*
 * Thin REST client for the Smarts influencers endpoint: influencers() posts the given JSON payload
 * to the path in INFLUENCERS_URL through BIService's post and returns the reply as JSON.
 */
package com.ibm.bi.predict.explore.frf.smarts;

import com.ibm.bi.predict.thirdparty.BIService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Provides access to Smarts services via REST API
 */
public class SmartsService extends BIService {

    static final String INFLUENCERS_URL = "bi/v1/smarts/insights/influencers";

    public SmartsService(Map<String, Object> httpContext) {
        super(httpContext);
    }

    public JSONObject influencers(JSONObject payload) throws IOException, JSONException {
        return post (INFLUENCERS_URL, payload);
    }
}
