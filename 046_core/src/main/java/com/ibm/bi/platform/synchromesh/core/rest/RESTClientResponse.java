package com.ibm.bi.platform.synchromesh.core.rest;

import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The status and body of one REST response. The body is read once, on the first call to
 * getJSONObjectResponse, and the parsed object is kept.
 */
public class RESTClientResponse {

    private final int responseCode;
    private InputStream response;
    private JSONObject jsonResponse;

    /**
     * A response without a body.
     */
    public RESTClientResponse(int responseCode) {
        this(responseCode, null);
    }

    /**
     * @param responseCode the HTTP status
     * @param response     the body, may be null
     */
    public RESTClientResponse(int responseCode, InputStream response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * @return the body as a JSON object, or null if the body is empty or not a JSON object
     */
    public JSONObject getJSONObjectResponse() {
        if (this.response != null) {
            try (InputStream is = this.response) {
                String body = IOUtils.toString(is, StandardCharsets.UTF_8);
                if (StringUtils.isNotBlank(body)) {
                    this.jsonResponse = JSONObject.parse(body);
                }
            }
            catch (IOException e) {
                LogAdapter.debug(this, "Response " + this.responseCode + " has no JSON object body", e);
            }
            this.response = null;
        }
        return this.jsonResponse;
    }
}
