package com.ibm.bi.platform.synchromesh.core.api.json;

import com.ibm.json.java.JSONObject;

/**
 * Class for JSONAPI errors.
 */
public class JSONApiError
    extends BaseJSONApiObject
{

    private static final long serialVersionUID = 3824168859542878023L;

    /**
     * Values intended for setSeverity. The setter does not check against them, so any string is
     * stored as given.
     */
    public static final class Severity
    {
        public static final String ERROR   = "error";
        public static final String INFO    = "info";
        public static final String WARNING = "warning";
        private Severity()
        {
        }
    }

    /**
     * The name of the "code" object.
     */
    private static final String CODE = "code";

    /**
     * The name of the "detail" object.
     */
    private static final String DETAIL = "detail";

    /**
     * The name of the "severity" object.
     */
    private static final String SEVERITY = "severity";

    /**
     * The name of the "status" object.
     */
    private static final String STATUS = "status";

    /**
     * The name of the "title" object.
     */
    private static final String TITLE = "title";

    /**
     * Constructs a JSONError
     */
    public JSONApiError()
    {
        // An error built this way is empty until a field is set. Empty errors are ignored by
        // addErrors and addWarnings.
        super();
    }

    /**
     * Constructs a JSONError object from a JSONObject.
     */
    public JSONApiError(JSONObject value)
    {
        super(value);
    }

    /**
     * Constructs a JSONError object from a JSON String.
     */
    public JSONApiError(String value)
    {
        super(value);
    }

    /**
     * Returns the code value.
     */
    public String getCode()
    {
        return (String) get(CODE);
    }

    /**
     * Sets a code value. If an code was previously set, that value is replaced
     * with the new value. If the specified value is null, the code wil be
     * removed if it exists and this method returns the previous code value.
     */
    public String setCode(String value)
    {
        // A null code removes the key. If no other field remains, the error becomes empty and is
        // then skipped when added to a response.
        return (String) (value == null ? remove(CODE) : put(CODE, value));
    }

    /**
     * Returns the detail value.
     */
    public String getDetail()
    {
        return (String) get(DETAIL);
    }

    /**
     * Sets a detail value. If an detail was previously set, that value is
     * replaced with the new value. If the specified value is null, the detail
     * wil be removed if it exists and this method returns the previous detail
     * value.
     */
    public String setDetail(String value)
    {
        return (String) (value == null ? remove(DETAIL) : put(DETAIL, value));
    }

    /**
     * Returns the severity meta value.
     */
    public String getSeverity()
    {
        // Severity lives in the "meta" object, unlike code, detail, status and title, which are
        // top-level.
        return (String) getMeta(SEVERITY);
    }

    /**
     * Sets a severity meta value. If an severity was previously set, that value
     * is replaced with the new value. If the specified value is null, the
     * severity wil be removed if it exists and this method returns the previous
     * severity value.
     */
    public String setSeverity(String value)
    {
        // Setting the last meta value to null also removes the "meta" object itself.
        return (String) setMeta(SEVERITY, value);
    }

    /**
     * Returns the status value.
     */
    public String getStatus()
    {
        // Status is held as a string; a numeric status parsed from JSON fails this cast.
        return (String) get(STATUS);
    }

    /**
     * Sets a status value. If an status was previously set, that value is
     * replaced with the new value. If the specified value is null, the status
     * wil be removed if it exists and this method returns the previous status
     * value.
     */
    public String setStatus(String value)
    {
        return (String) (value == null ? remove(STATUS) : put(STATUS, value));
    }

    /**
     * Returns the title value.
     */
    public String getTitle()
    {
        return (String) get(TITLE);
    }

    /**
     * Sets a title value. If an title was previously set, that value is
     * replaced with the new value. If the specified value is null, the title
     * wil be removed if it exists and this method returns the previous title
     * value.
     */
    public String setTitle(String value)
    {
        return (String) (value == null ? remove(TITLE) : put(TITLE, value));
    }
}
