/*
 * Holds a sync service JSON API response, optionally paired with the REST client response whose
 * JSON body was copied into it.
 */
package com.ibm.bi.platform.synchromesh.core.api.json.sync;

import com.ibm.bi.platform.synchromesh.core.api.json.JSONApiResponse;
import com.ibm.bi.platform.synchromesh.core.rest.RESTClientResponse;
import com.ibm.json.java.JSONObject;

/**
 * Sync service JSONApi response object.
 */
public class SyncResponse
    extends JSONApiResponse
{

    private static final long serialVersionUID = 5533914297798760826L;

    /**
     * Transient, so it is left out when serialized; null unless built from a REST response.
     */
    private final transient RESTClientResponse resp;

    public SyncResponse()
    {
        super();
        this.resp = null;
    }

    public SyncResponse(JSONObject value)
    {
        super(value);
        this.resp = null;
    }

    public SyncResponse(RESTClientResponse resp)
    {
        // resp must not be null; a null JSON body leaves this object empty.
        super(resp.getJSONObjectResponse());
        this.resp = resp;
    }

    public RESTClientResponse getResponse()
    {
        return resp;
    }
}
