package com.ibm.bi.platform.synchromesh.core.api.json;

import com.ibm.json.java.JSONObject;

/**
 * Base JSONAPI request object.
 */
public class JSONApiRequest
    extends JSONApiResponse
{
    /**
     * A request has the same data, errors and meta layout as a response and adds no fields of its
     * own.
     */
    private static final long serialVersionUID = 276174413376780991L;

    /**
     * Constructs a JSONRequest.
     */
    public JSONApiRequest()
    {
        super();
    }

    /**
     * Constructs a JSONRequest from a JSONObject.
     */
    public JSONApiRequest(JSONObject value)
    {
        super(value);
    }

    /**
     * Constructs a JSONRequest from a JSON String.
     */
    public JSONApiRequest(String value)
    {
        super(value);
    }

}
