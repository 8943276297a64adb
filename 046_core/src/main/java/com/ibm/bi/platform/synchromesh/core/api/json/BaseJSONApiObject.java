package com.ibm.bi.platform.synchromesh.core.api.json;

import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

/**
 * Base JSONAPI object that supports a "meta" child object.
 */
public abstract class BaseJSONApiObject
    extends JSONObject
{
    private static final long serialVersionUID = -2548956589322495166L;

    /**
     * The name of the "meta" object.
     */
    private static final String META = "meta";

    /**
     * Constructs JSONObject.
     */
    public BaseJSONApiObject()
    {
        super();
    }

    /**
     * Constructs JSONObject from a JSONObject.
     */
    public BaseJSONApiObject(JSONObject json)
    {
        super();
        if (json != null)
            putAll(json);
    }

    /**
     * Constructs JSONObject from a JSON String.
     */
    public BaseJSONApiObject(String value)
    {
        super();

        try
        {
            // A string that fails to parse is logged, and this object stays empty rather than
            // throwing.
            putAll(JSONObject.parse(value));
        }
        catch (IOException e)
        {
            LogAdapter.errorExceptionStack(this, e);
        }
    }

    /**
     * Gets the "meta" object.
     */
    private JSONObject getMeta()
    {
        return (JSONObject) get(META);
    }

    /**
     * Sets the "meta" object.
     */
    private JSONObject setMeta(JSONObject value)
    {
        // A null value removes the "meta" key instead of storing a JSON null.
        return (JSONObject) (value == null ? remove(META) : put(META, value));
    }

    /**
     * Returns the meta object value of the specified name. If the name
     * represents a name/value pair that has been added to meta object, the
     * method returns that name/value value.
     */
    public Object getMeta(String name)
    {
        JSONObject values = getMeta();

        return values == null ? null : values.get(name);
    }

    /**
     * Sets a name value pair in the meta object. If the object previously had a
     * value associated with the specified name, that value is replaced with the
     * new value. If the specified value is null, the name is removed if it
     * exists and this method returns the previous value.
     */
    public Object setMeta(String name, Object value)
    {
        JSONObject values = getMeta();

        if (values == null)
        {
            // Clearing a name when no meta object exists does nothing, so an empty meta object is
            // never created here.
            if (value == null)
                return null;
            else
                // Create meta object
                setMeta(values = new JSONObject());
        }

        Object prev = value == null ? values.remove(name) : values.put(name, value);

        // The meta object is kept only while it holds at least one pair. Removing the last pair
        // drops the "meta" key, so output never carries an empty "meta".
        if (values.isEmpty())
            setMeta(null); // Delete meta object
        return prev;
    }

}
