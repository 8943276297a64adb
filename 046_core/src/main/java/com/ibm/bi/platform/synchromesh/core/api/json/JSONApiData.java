package com.ibm.bi.platform.synchromesh.core.api.json;

import com.ibm.json.java.JSONObject;

/**
 * Base class for JSONAPI data items.
 */
public abstract class JSONApiData
    extends BaseJSONApiObject
{
    private static final long serialVersionUID = 2377601477373788387L;

    /**
     * The name of the "attributes" object.
     */
    private static final String ATTRIBUTES = "attributes";

    /**
     * The name of the "id" String.
     */
    private static final String ID = "id";

    /**
     * The name of the "links" object.
     */
    private static final String LINKS = "links";

    /**
     * The name of the "type" String.
     */
    private static final String TYPE = "type";

    /**
     * Constructs a JSONData
     */
    public JSONApiData()
    {
        super();
    }

    /**
     * Constructs a JSONData object from a JSONObject.
     */
    public JSONApiData(JSONObject value)
    {
        super(value);
    }

    /**
     * Constructs a JSONData object from a JSON String.
     */
    public JSONApiData(String value)
    {
        super(value);
    }

    /**
     * Gets the "attributes" object.
     */
    private JSONObject getAttributes()
    {
        // Assumes the "attributes" key holds a JSON object; any other type fails the cast.
        return (JSONObject) get(ATTRIBUTES);
    }

    /**
     * Sets the "attributes" object.
     */
    private JSONObject setAttributes(JSONObject value)
    {
        return (JSONObject) (value == null ? remove(ATTRIBUTES) : put(ATTRIBUTES, value));
    }

    /**
     * Returns the attribute value of the specified name. If the name
     * represents a name/value pair that has been added to attribute object, the
     * method returns that name/value value.
     */
    public Object getAttribute(String name)
    {
        JSONObject values = getAttributes();

        return values == null ? null : values.get(name);
    }

    /**
     * Sets an attribute name value pair in the attributes object. If the object
     * previously had a value associated with the specified name, that value is
     * replaced with the new value. If the specified value is null, the name is
     * removed if it exists and this method returns the previous value.
     */
    public Object setAttribute(String name, Object value)
    {
        JSONObject values = getAttributes();

        // Attributes and links follow the same rule as meta. The sub-object is created on the
        // first non-null value and removed when its last pair is cleared.
        if (values == null)
        {
            // Clearing a name when no attributes object exists returns null without creating one.
            if (value == null)
                return null;
            else
                // Create attribute object
                setAttributes(values = new JSONObject());
        }

        Object prev = value == null ? values.remove(name) : values.put(name, value);

        // Dropping the emptied object keeps "attributes" absent rather than empty, and
        // getAttribute still returns null for any name.
        if (values.isEmpty())
            setAttributes(null); // Delete attribute object
        return prev;
    }

    /**
     * Returns the id value.
     */
    public String getId()
    {
        // "id" is a top-level string, not a member of "attributes"; a non-string value under this
        // key fails the cast.
        return (String) get(ID);
    }

    /**
     * Sets an id value. If an id was previously set, that value is replaced
     * with the new value. If the specified value is null, the id wil be removed
     * if it exists and this method returns the previous id value.
     */
    public String setId(String value)
    {
        // A null id removes the key instead of storing a JSON null, so getId returns null either
        // way.
        return (String) (value == null ? remove(ID) : put(ID, value));
    }

    /**
     * Gets the "links" object.
     */
    private JSONObject getLinks()
    {
        return (JSONObject) get(LINKS);
    }

    /**
     * Sets the "links" object.
     */
    private JSONObject setLinks(JSONObject value)
    {
        return (JSONObject) (value == null ? remove(LINKS) : put(LINKS, value));
    }

    /**
     * Returns the link value of the specified name. If the name represents a
     * name/value pair that has been added to link object, the method returns
     * that name/value value.
     */
    public Object getLink(String name)
    {
        JSONObject values = getLinks();

        return values == null ? null : values.get(name);
    }

    /**
     * Sets a link name value pair in the links value. If the object previously
     * had a value associated with the specified name, that value is replaced
     * with the new value. If the specified value is null, the name is removed
     * if it exists and this method returns the previous value.
     */
    public Object setLink(String name, Object value)
    {
        JSONObject values = getLinks();

        // Same as setAttribute: nothing is created when clearing a link that was never set.
        if (values == null)
        {
            if (value == null)
                return null;
            else
                // Create link object
                setLinks(values = new JSONObject());
        }

        Object prev = value == null ? values.remove(name) : values.put(name, value);

        // An emptied links object is removed, so "links" never appears empty.
        if (values.isEmpty())
            setLinks(null); // Delete link object
        return prev;
    }

    /**
     * Returns the type value.
     */
    public String getType()
    {
        return (String) get(TYPE);
    }

    /**
     * Sets a type value. If an type was previously set, that value is replaced
     * with the new value. If the specified value is null, the type wil be
     * removed if it exists and this method returns the previous type value.
     */
    public String setType(String value)
    {
        // Like setId, a null type removes the key; the previous type is returned on either branch.
        return (String) (value == null ? remove(TYPE) : put(TYPE, value));
    }
}
