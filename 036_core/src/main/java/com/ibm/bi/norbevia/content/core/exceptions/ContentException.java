package com.ibm.bi.norbevia.content.core.exceptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * <p>Base exception for Content backend.  Messages in this exception type 
 * are expected to be returned to the user but may not be properly localized.
 * <br/>
 * With this exception, messages can be returned with the following keys:
 * <li>error : The key error is considered the default error message for this exception</li>
 * </p>
 */
public class ContentException
    extends RuntimeException
{
    /**
     * Map key for the error message key.
     */
    public static final String ERROR_PROP = "error";

    /**
     * HTTP status code associated with the exception.
     */
    private int statusCode = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    /**
     * Map of additional properties to be returned.
     */
    private final Map<String,Object> propMap;

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 2189621683499990677L;
    
    /**
     * Constructs a new exception with the default HTTP status 
     * ({@link javax.ws.rs.core.Response.Status#INTERNAL_SERVER_ERROR}) with a
     * non-localized message.
     * 
     * @param msg           Non-localized error message.
     */
    public ContentException(final String msg) {
        // Delegates through the (int, String) constructor, which passes a null cause, so the
        // message is also stored under ERROR_PROP.
        this(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), msg);
    }

    /**
     * Constructs a new exception with the given HTTP status, using its
     * reason phrase as the message.
     * 
     * @param status        HTTP response status.
     */
    public ContentException(final Response.Status status) {
        // The reason phrase becomes both the detail message and the ERROR_PROP value. For example,
        // NOT_FOUND gives 404 with "Not Found".
        this(status.getStatusCode(), status.getReasonPhrase(), null);
    }

    /**
     * Constructs a new exception with the given HTTP status.
     * 
     * @param status        Response status to use for the returned exception.
     * @param msg          Detail message to associate with the key
     *                          {@link ContentException#ERROR_PROP}.
     */
    public ContentException(final Response.Status status, final String msg) {
        this(status.getStatusCode(), msg, null);
    }

    /**
     * Constructs a new exception.
     * 
     * @param statusCode    HTTP response code for the returned exception.
     * @param msg          Detail message to associate with the key
     *                          {@link ContentException#ERROR_PROP}.
     */
    public ContentException(final int statusCode, final String msg) {
        this(statusCode, msg, null);
    }

    /**
     * <p>Constructs a new exception with the specified cause with a third-party error message.
     * Use {@link com.ibm.bi.norbevia.content.core.exceptions.RestException} for
     * returning localized and i18n errors.</p>
     * 
     * @param cause         Cause thrown internally.
     */
    public ContentException(final Throwable cause) {
        this(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), cause);
    }

    /**
     * <p>Constructs a new exception with the specified cause with a third-party error message.
     * Use {@link com.ibm.bi.norbevia.content.core.exceptions.RestException} for
     * returning localized and i18n errors.</p>
     * 
     * @param status        HTTP status returned for the exception.
     * @param cause         Cause thrown internally.
     */
    public ContentException(final Response.Status status, final Throwable cause) {
        this(status.getStatusCode(), cause);
    }

    /**
     * <p>Constructs a new exception with the specified cause with a third-party error message.
     * Use {@link com.ibm.bi.norbevia.content.core.exceptions.RestException} for
     * returning localized and i18n errors.</p>
     * 
     * @param statusCode    HTTP response code for the returned exception.
     * @param cause         Cause thrown internally.
     */
    public ContentException(final int statusCode, final Throwable cause) {
        // Throwable(cause) sets getMessage() to cause.toString(), while ERROR_PROP gets the
        // cause's bare message. For IOException("disk full"), getMessage() is
        // "java.io.IOException: disk full" but the error property is "disk full".
        super(cause);
        propMap = new HashMap<String, Object>();
        // Never null: a null cause or a cause without a message still yields a fallback text.
        propMap.put(ERROR_PROP, getErrorMessage(cause));
        this.statusCode = statusCode;
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     * 
     * @param msg           Error message.  This message will be returned
     *                      with the property key {@code error}.  Use
     *                      {@link com.ibm.bi.norbevia.content.core.exceptions.RestException} for
     *                      returning localized and i18n errors.
     * @param cause         Cause exception.
     */
    public ContentException(final String msg, final Throwable cause) {
        this(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), msg, cause);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     * 
     * @param statusCode    HTTP status code returned with exception.
     * @param msg           Error message.  This message will be returned
     *                      with the property key {@code error}.  Use
     *                      {@link com.ibm.bi.norbevia.content.core.exceptions.RestException} for
     *                      returning localized and i18n errors.
     * @param cause         Cause exception.
     */
    public ContentException(final int statusCode, final String msg, final Throwable cause) {
        super(msg, cause);;
        propMap = new HashMap<String, Object>();
        // msg may be null, and HashMap keeps it as a null value under ERROR_PROP.
        propMap.put(ERROR_PROP, msg);
        this.statusCode = statusCode;
    }

    /**
     * <p>Constructs a new exception with the specified error properties and cause.
     * 
     * <p>If not specified, the key {@link #ERROR_PROP} will be added to the 
     * returned property map with the value of a message extracted from
     * the cause.
     * <li>Use {@link #getErrorMessage(Map, Throwable)} to get the error message
     * from the cause.
     * 
     * @param statusCode    HTTP status code returned with exception.
     * @param errorProperties   Map of properties to return with the current exception.
     * @param cause         Cause exception.
     */
    public ContentException(final int statusCode, final Map<String,?> errorProperties, final Throwable cause) {
        // The super call must come first, so the message is computed statically from the caller's
        // map before propMap exists. A null errorProperties fails here with a
        // NullPointerException.
        super(getErrorMessage(errorProperties, cause), cause);
        propMap = new HashMap<String, Object>(errorProperties);
        // Only a missing key is filled in. An existing ERROR_PROP mapped to null or to a
        // non-String stays in the map, even though the detail message then came from the cause.
        if (!propMap.containsKey(ERROR_PROP)) {
            propMap.put(ERROR_PROP, getErrorMessage(cause));
        }
        this.statusCode = statusCode;
    }

    /**
     * <p>Constructs a new exception with the specified error properties and cause.
     * 
     * <p>If not specified, the key {@link #ERROR_PROP} will be added to the 
     * returned property map with the value of a message extracted from
     * the cause.
     * <li>Use {@link #getErrorMessage(Map, Throwable)} to get the error message
     * from the cause.
     * 
     * @param errorProperties   Map of properties to return with the current exception.
     * @param cause         Cause exception.
     */
    public ContentException(final Map<String,?> errorProperties, final Throwable cause) {
        this(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), errorProperties, cause);
    }

    /**
     * Gets an unmodifiable {@link java.util.Map} of the properties to be returned
     * for this exception.
     * 
     * @return Map of properties to the rendered back to the browser.
     */
    public Map<String, ?> getPropertyMap() {
        // This is a read-only view, not a copy, so later addProperty calls show through it.
        return Collections.unmodifiableMap(propMap);
    }

    /**
     * Adds the specified property key and value to be returned as part of the
     * exception.  Should the key {@link ContentException#ERROR_PROP} be used,
     * the key will be ignored.
     * 
     * @param name      Key to identify the property rendered in a generated HTTP message response.
     * @param value     Value to add to the message (should have proper JSON semantics.)
     */
    public void addProperty(final String name, final Object value) {
        // ERROR_PROP is fixed at construction and cannot be overwritten. A null name is not equal
        // to "error", so it is stored as a null key.
        if (!ERROR_PROP.equals(name)) {
            propMap.put(name, value);
        }
    }

    /**
     * Gets the HTTP status code returned by this exception.
     * 
     * @return HTTP status code associated with this exception.
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Gets the corresponding error message set in the specified map
     * or from the given cause.
     * <ol>
     * <li/>The key (see {@link ContentException#ERROR_PROP}) takes priority
     *     over the message in the specified cause.
     * </ol>
     * 
     * @param errorProperties   Map of properties associate with the exception.
     * @param cause             Cause of the thrown exception.
     * @return Error message.
     */
    static String getErrorMessage(final Map<String,?> errorProperties, final Throwable cause) {
        final Object propMsg = errorProperties.get(ContentException.ERROR_PROP);
        final String msg;
        // Only a String value counts; any other type falls back to the cause's message. The null
        // check is redundant because instanceof is false for null.
        if ((propMsg != null) && (propMsg instanceof String)) {
            msg = (String)propMsg;
        } else {
            msg = getErrorMessage(cause);
        }
        return msg;
    }

    /**
     * Extracts an error message from the specified exception.
     * 
     * @param cause         Cause from which to extract the message.
     * @return Error message.
     */
    static String getErrorMessage(final Throwable cause) {
        final String msg;
        // Never returns null, so callers can always store the result as ERROR_PROP.
        if (cause != null) {
            if (cause.getMessage() != null) {
                msg = cause.getMessage();
            } else {
                // Include the class name of the cause.
                msg = "Unexpected " + cause.getClass().getSimpleName();
            }
        } else {
            // There is no cause to describe, so a fixed text is used.
            msg = "Unexpected fault";
        }
        return msg;
    }
}
