package com.ibm.bi.norbevia.content.core.exceptions;

import com.ibm.bi.norbevia.content.core.ContentMessage;
import com.ibm.bi.norbevia.content.core.MessageKeys;
import com.ibm.bi.json.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

/**
 * Carries a translatable ContentMessage, which is only resolved to text when rendered for a given
 * locale.
 */
public class RestException
    extends RuntimeException
{
    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = -8815293803105647190L;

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
    private final Map<String,Object> propMap = new LinkedHashMap<String, Object>();

    /**
     * Translatable content message containing a message key and parameters.
     */
    private /*@Nullable*/ ContentMessage mMessage = null;

    /**
     * Name of the JSON 'code' property in the error message.
     */
    private static final String CODE_NAME = "code";
    /**
     * Name of the JSON 'message' property in the error message.
     */
    private static final String MESSAGE_NAME = "message";
    /**
     * Name of the JSON 'level' property in the error message.
     */
    private static final String LEVEL_NAME = "level";
    /**
     * Name used for the JSON 'level' property in the error message.
     */
    private static final String ERROR_LEVEL_NAME = "error";
    /**
     * Name of the JSON 'description' property in the error message.
     */
    private static final String DESCRIPTION_NAME = "description";
    /**
     * Name of the JSON 'more info' property in the error message.
     */
    private static final String MORE_INFO_NAME = "more_info";

    /**
     * Regex pattern to parse the error message format: ABC-DEF-123 message...
     */
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("(\\w+-\\w+-\\d+)\\s+(.*)");


    /**
     * <p>Constructs a new exception with the given HTTP status
     * and translatable message and parameters.
     * 
     * @param httpStatus    HTTP status code value.
     * @param msg           Translatable key along with parameters.
      */
    public RestException(final int httpStatus, final ContentMessage msg) {
        // No cause is set, and Throwable's own detail message stays null. getMessage() is
        // overridden to translate mMessage instead.
        mMessage = msg;
        statusCode = httpStatus;
    }


    /**
     * Constructs a new exception with the specified translatable message and cause.
     *
     * @param status        HTTP status code returned with exception.
     * @param msg           Translatable key along with parameters.
     * @param cause         Cause exception.
     */
    public RestException(final int status, final ContentMessage msg, final Throwable cause) {
        super(cause);
        mMessage = msg;
        statusCode = status;
    }

    /**
     * Constructs a new exception with the specified cause.
     * The constructor will automatically set up a localized content message
     * using the key {@link MessageKeys#INTERNAL_ERROR}.
     * 
     * @param cause         Cause exception.
     */
    public RestException(final Throwable cause) {
        // Any cause becomes HTTP 500 with the INTERNAL_ERROR message key. The cause itself is kept
        // for the nested "errors" entries.
        this(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                new ContentMessage(MessageKeys.INTERNAL_ERROR), cause);
    }

    /**
     * Gets an unmodifiable {@link java.util.Map} of the properties to be returned
     * for this exception.
     * 
     * @return Map of properties to the rendered back to the browser.
     */
    public Map<String, ?> getPropertyMap() {
        return Collections.unmodifiableMap(propMap);
    }

    /**
     * Adds the specified property key and value to be returned as part of the
     * exception.  Should the key {@link #ERROR_PROP} be used,
     * the key will be ignored.
     * 
     * @param name      Key to identify the property rendered in a generated HTTP message response.
     * @param value     Value to add to the message (should have proper JSON semantics.)
     */
    public void addProperty(final String name, final Object value) {
        // The same rule as ContentException applies: ERROR_PROP cannot be set through this method.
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
     * Parses the message portion of a message to extract the error code.
     * A message is expected to match a format of ABC-ABC-123 message...
     *
     * The generated JSON document has the following format:
     * <pre>
     * {
     *   "code": "ABC-ABC-123",
     *   "message": "ABC-ABC-123 message...",
     *   "level": "error",
     *   "description": "",
     *   "more_info": ""
     * }
     * </pre>
     *
     * @param message Message to process.
     * @return JSON message object corresponding to the specified message.
    */
    public static JsonObject getMessageInJson(final String message)
    {
        // message must not be null, because Pattern.matcher throws on a null input.
        final Matcher matcher = MESSAGE_PATTERN.matcher(message);

        String errorCode = "";
        // matches() requires the whole text to fit the pattern. "AB-CD-12 Not found" gives code
        // "AB-CD-12". A bare "AB-CD-12" with no following whitespace gives "", and so does a
        // message containing a line break, because "." does not cross lines.
        if (matcher.matches())
        {
            errorCode = matcher.group(1);
        }

        // The insertion order here fixes the order in which the five keys are handed to the JSON
        // object.
        Map<String,Object> propMap = new LinkedHashMap<String, Object>();
        propMap.put(CODE_NAME, errorCode);
        propMap.put(MESSAGE_NAME, message);
        propMap.put(LEVEL_NAME, ERROR_LEVEL_NAME);
        propMap.put(DESCRIPTION_NAME, "");
        propMap.put(MORE_INFO_NAME, "");

        JsonObject jsonMessage = new JsonObject();
        jsonMessage.putAll(propMap);

        return jsonMessage;
    }


    /**
     * Gets a translated message for the current exception.
     * @param locale Locale to be used to translate the message.
     * @return translated message, or an empty string when no message is set.
     */
    public String getLocalizedMessage(final Locale locale)
    {
        // An empty string is returned rather than null, and writeJson skips a blank top message.
        if (mMessage == null)
            return "";
        return mMessage.getLocalizedMessage(locale);
    }

    /**
     * This uses the JVM default locale, not a request's locale, so logged messages follow the
     * server's language.
     */
    @Override
    public String getMessage() {
        // Return a message in the default locale.
        return getLocalizedMessage(Locale.getDefault());
    }

}
