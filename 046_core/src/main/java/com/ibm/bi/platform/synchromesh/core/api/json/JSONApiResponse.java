package com.ibm.bi.platform.synchromesh.core.api.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Base JSONAPI response object.
 */
public class JSONApiResponse
    extends BaseJSONApiObject
{
    private static final long serialVersionUID = 2845545101667430057L;

    /**
     * Used both as the top-level errors key and as the key of the warnings array inside "meta".
     */
    public static final String ERRORS = "errors";
    public static final String CONNECTION_STRING = "connectionString";

    /**
     * The name of the "data" object.
     */
    private static final String DATA = "data";

    /**
     * Constructs a JSONResponse.
     */
    public JSONApiResponse()
    {
        super();
    }

    /**
     * Constructs a JSONResponse from a JSONObject.
     */
    public JSONApiResponse(JSONObject value)
    {
        super(value);
    }

    /**
     * Constructs a JSONResponse from a JSON String.
     */
    public JSONApiResponse(String value)
    {
        super(value);
    }

    /**
     * Returns the data array.
     */
    public JSONArray getData()
    {
        return (JSONArray) get(DATA);
    }

    /**
     * Sets the data array. If an array was previously set, that value is
     * replaced with the new value and this method returns the previous array
     * value.
     */
    private JSONArray setData(JSONArray value)
    {
        return (JSONArray) put(DATA, value);
    }

    /**
     * Adds a data value to the array.
     */
    public void addData(JSONApiData value)
    {
        // Null or empty items are skipped, so a response never gains a data array holding only
        // empty objects.
        if (value == null || value.isEmpty())
            return;

        JSONArray data = getData();

        if (data == null)
        {
            data = new JSONArray();
            // The new array is stored before the add, so the item lands in the array this response
            // holds.
            setData(data);
        }

        data.add(value);
    }

    /**
     * Returns the errors array.
     */
    public JSONArray getErrors()
    {
        return (JSONArray) get(ERRORS);
    }

    /**
     * Sets the errors array. If an array was previously set, that value is
     * replaced with the new value and this method returns the previous array
     * value.
     */
    private JSONArray setErrors(JSONArray value)
    {
        return (JSONArray) put(ERRORS, value);
    }

    /**
     * Adds a error value to the array.
     */
    public void addErrors(JSONApiError value)
    {
        if (value == null || value.isEmpty())
            return;

        JSONArray errors = getErrors();

        if (errors == null)
        {
            errors = new JSONArray();
            setErrors(errors);
        }

        errors.add(value);
    }

    /**
     * Returns the errors array in the meta object.
     */
    public JSONArray getWarnings()
    {
        // Warnings are the "errors" array of the meta object, kept apart from the top-level
        // errors.
        return (JSONArray) getMeta(ERRORS);
    }

    /**
     * Sets the error array in the meta object. If an array was previously set,
     * that value is replaced with the new value. If the specified value is
     * null, the array wil be removed if it exists and this method returns the
     * previous array value.
     */
    private JSONArray setWarnings(JSONArray value)
    {
        return (JSONArray) setMeta(ERRORS, value);
    }

    /**
     * Adds a warning value to the errors array in the meta object.
     */
    public void addWarnings(JSONApiError value)
    {
        if (value == null || value.isEmpty())
            return;

        JSONArray errors = getWarnings();

        if (errors == null)
        {
            errors = new JSONArray();
            // Storing a non-null array creates the meta object if needed. The add below then
            // changes that stored array.
            setWarnings(errors);
        }

        errors.add(value);
    }
}
