/*
 * Base for the service's checked errors: each subclass picks an HTTP status, and the message ID
 * plus format parameters become a JSON error body. renderMessages looks up the keys
 * <messageId>.code, .message, .description and .more_info in the reportMessages bundle for the
 * given locale. It fills each found pattern with the parameters through MessageFormat and leaves
 * out any entry the bundle lacks. Stack traces go only to the debug log, not into the returned
 * JSON.
 */
package com.ibm.bi.report.exceptions;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.resources.MultilingualResource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReportException extends Exception
{
    private final static Logger LOGGER = LoggerFactory.getLogger(ReportException.class);

    private static final long serialVersionUID = 1L;

    private static final String bundleName = "reportMessages";
    
    protected final String messageId;

    protected final Object[] parameters;

    public ReportException(String messageId, Object... params)
    {
        super(messageId);
        this.messageId = messageId;
        this.parameters = params; 
        LOGGER.trace("ReportException {}", messageId);
    }

    public ReportException(String messageId, Throwable cause, Object... params)
    {
        super(messageId, cause);
        this.messageId = messageId;
        this.parameters = params; 
        LOGGER.trace("ReportException {}", messageId, cause);
    }

    public abstract Response.Status getResponseCode();

    public JsonObject renderMessages(final Locale locale)
    {
        MultilingualResource messages = new MultilingualResource(bundleName, locale, Locale.getDefault());

        JsonObject error = new JsonObject();
        
        // The raw message ID is put first as a fallback; a bundle entry for <id>.message replaces
        // it when present.
        error.put("message", messageId);
        addElement(error, messages, "code");
        addElement(error, messages, "message");
        addElement(error, messages, "description" );
        addElement(error, messages, "more_info");
        
        error.put("level", "error");

        // The full stack trace goes to the server log, and the cause's trace too when there is one.
        LOGGER.debug("ReportException {} details: {}", messageId, getStackTraceAsString(this) );
        if( getCause() != null )
        {
            LOGGER.debug("ReportException {} cause: {}", messageId, getStackTraceAsString(getCause()));
        }

        return error;
    }

    void addElement(JsonObject error, MultilingualResource messages, String entry)
    {
        String message = getRenderedSubMessage(messages, entry);
        if (message != null)
        {
            error.put(entry, message);
        }
    }

    private String getRenderedSubMessage(MultilingualResource messages, String subMessageId)
    {
        // For example, message ID object_not_found and entry code give the key
        // object_not_found.code.
        String id = String.format("%s.%s", messageId, subMessageId);
        String pattern;
        try
        {
            pattern = messages.getString(id);
        }
        catch (MissingResourceException e)
        {
            LOGGER.trace("Failed to retrieve resource {}", id, e);
            // A missing key yields null, which addElement treats as a reason to omit the field.
            return null;
        }

        // Parameters fill the {0}, {1} placeholders in order; single quotes in a pattern act as
        // MessageFormat escapes.
        return MessageFormat.format(pattern, parameters);
    }

    /**
     * Captures the printStackTrace output as a string for logging; the writers are in memory only.
     */
    static String getStackTraceAsString(Throwable e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        pw.close();
        String stack = sw.toString();

        return stack;
    }
}
