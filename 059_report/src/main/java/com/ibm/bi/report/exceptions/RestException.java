/*
 * An unchecked error carrying an HTTP status and a plain message, plus a static helper that turns
 * any message text into the standard five-field JSON error entry: code, message, level,
 * description and more_info. The status defaults to 500 when only a cause is given. The message is
 * returned unchanged for every locale, with null read as empty.
 */
package com.ibm.bi.report.exceptions;

import com.ibm.bi.json.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

public class RestException
    extends RuntimeException
{
    private static final long serialVersionUID = -8815293803105647190L;

    public static final String ERROR_PROP = "error";

    private int statusCode = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();

    private final Map<String, Object> propMap = new LinkedHashMap<String, Object>();

    private String mMessage = null;

    private static final String CODE_NAME = "code";

    private static final String MESSAGE_NAME = "message";

    private static final String LEVEL_NAME = "level";

    private static final String ERROR_LEVEL_NAME = "error";

    private static final String DESCRIPTION_NAME = "description";

    private static final String MORE_INFO_NAME = "more_info";

    /**
     * Matches a leading code of word characters, a dash, more word characters, a dash and digits,
     * then whitespace and the rest; "RPT-SRV-0042 Report failed" gives code RPT-SRV-0042.
     */
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("(\\w+-\\w+-\\d+)\\s+(.*)");

    public RestException(int httpStatus, String msg) 
    {
        mMessage = msg;
        this.statusCode = httpStatus;
    }

    public RestException(int status, String msg, Throwable cause) 
    {
        super(cause);
        mMessage = msg;
        this.statusCode = status;
    }

    public RestException(Throwable cause) 
    {
        // Uses an empty message rather than null, so the first JSON entry has an empty code and an
        // empty message.
        this(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "", cause);
    }

    public Map<String, ?> getPropertyMap() 
    {
        return Collections.unmodifiableMap(this.propMap);
    }

    public void addProperty(String name, Object value) 
    {
        // The name "error" is reserved and silently dropped; any other name overwrites an earlier
        // value under the same name.
        if (!ERROR_PROP.equals(name)) 
        {
            this.propMap.put(name, value);
        }
    }

    public int getStatusCode() 
    {
        return this.statusCode;
    }

    public static JsonObject getMessageInJson(String message) 
    {
        String errorCode = "";
        if (message != null)
        {
            Matcher matcher = MESSAGE_PATTERN.matcher(message);
            // matches() needs the whole text to fit, and . stops at line breaks, so null,
            // multi-line or code-less text leaves the code empty while message keeps the full
            // text.
            if (matcher.matches()) 
            {
                errorCode = matcher.group(1);
            }
        }

        Map<String,Object> propMap = new LinkedHashMap<String,Object>();
        propMap.put(CODE_NAME, errorCode);
        propMap.put(MESSAGE_NAME, message);
        propMap.put(LEVEL_NAME, ERROR_LEVEL_NAME);
        propMap.put(DESCRIPTION_NAME, "");
        propMap.put(MORE_INFO_NAME, "");

        JsonObject jsonMessage = new JsonObject();
        jsonMessage.putAll(propMap);
        return jsonMessage;
    }

    public String getLocalizedMessage(Locale locale) 
    {
        if (mMessage == null) 
        {
            return "";
        }
        return mMessage;
    }

    @Override
    public String getMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

}
