/*
 * Base for the service's errors that carry an HTTP status and render as JSON. Each subclass picks
 * a message key in its constructor, may add a localisable description through setDescription, and
 * names its status through getResponseCode. A mapper then calls renderMessages with the request
 * locale.
 */
package com.ibm.bi.userprofile.exceptions;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.CommonsException;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.messages.MessageUtil;

import java.util.Locale;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UserProfileException extends CommonsException {
    private final static Logger LOGGER = LoggerFactory.getLogger(UserProfileException.class);

    private static final long serialVersionUID = 1L;
    /**
     * Null means renderMessages writes no description key.
     */
    private Message descriptionMessage = null;

    public UserProfileException(IMessageKey.Param0 messageId) {
        super(new Message(messageId));
        LOGGER.trace("error {}", messageId);
    }

    public UserProfileException(IMessageKey.Param1 messageId, Object param1) {
        super(new Message(messageId, param1));
        LOGGER.trace("error {} parameter {}", messageId, param1);
    }


    public UserProfileException(IMessageKey.Param0 messageId, Throwable cause) {
        super(cause, new Message(messageId));
        // The cause must be non-null here, since its message is read for the trace; a null message
        // is logged as "<null>".
        LOGGER.trace("error {} cause: {}", messageId, cause.getMessage() != null ? cause.getMessage() : "<null>");
    }


    public UserProfileException(IMessageKey.Param1 messageId, Throwable cause, Object param1) {
        super(cause, new Message(messageId, param1));
        // As with the one-parameter form, cause must be non-null because its message is read for
        // this trace.
        LOGGER.trace("error {} parameter {} cause: {}", messageId, param1,
            cause.getMessage() != null ? cause.getMessage() : "<null>");
    }


    protected void setDescription(Message descMessage) {
        this.descriptionMessage = descMessage;
    }

    /**
     * Each subclass fixes the status the mapper sends, such as 400, 404 or 500.
     */
    public abstract Response.Status getResponseCode();

    /**
     * get all exception messages and render them as JSON
     *
     * @return jsonObj
     */
    public JsonObject renderMessages(Locale locale) {
        JsonObject error = new JsonObject();
        // Splits the localised text into the code at index 0 and the message text at index 1.
        String[] splitErrorMessage = MessageUtil.splitErrorCodeAndMessage(getLocalizedMessage(locale));
        error.put("code", splitErrorMessage[0]);
        error.put("message", splitErrorMessage[1]);
        if (descriptionMessage != null) {
            // The description is localised in the same locale as the main message.
            error.put("description", descriptionMessage.getLocalizedMessage(locale));
        }
        error.put("level", "error");
        // The cause stays on the server: only its type is logged, and it is not written to the response.
        if (this.getCause() != null) {
            LOGGER.debug("error {} has a cause of type {}", splitErrorMessage[0], this.getCause().getClass().getName());
        }
        return error;
    }
}
