/*
 * Turns a RuntimeException that reaches JAX-RS with no closer mapper into an HTTP 500 JSON body.
 * The body holds the unexpected_error message split into code and text, the level "error", and the
 * exception's own message as cause when it has one.
 */
package com.ibm.bi.userprofile.exceptions;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.messages.MessageUtil;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class RuntimeExceptionMapper implements ExceptionMapper<RuntimeException> {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserProfileException.class);

    @Context
    HttpServletRequest request;

    @Override
    public Response toResponse(RuntimeException cause) {
        // The message key is always unexpected_error, whatever the exception is; only the
        // exception's text varies the body.
        JsonObject entity = renderMessages(request.getLocale(), cause, UserProfileMessageKeys.unexpected_error);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(entity).type(MediaType.APPLICATION_JSON).build();
    }

    public JsonObject renderMessages(Locale locale, Exception cause, IMessageKey.Param0 messageId) {
        LOGGER.trace("error {}", UserProfileMessageKeys.unexpected_error);
        JsonObject error = new JsonObject();
        // splitErrorCodeAndMessage yields the code at index 0 and the message text at index 1,
        // which fill the code and message keys.
        String[] splitErrorMessage =
            MessageUtil.splitErrorCodeAndMessage(new Message(messageId).getLocalizedMessage());
        error.put("code", splitErrorMessage[0]);
        error.put("message", splitErrorMessage[1]);
        error.put("level", "error");
        // Skipped when the cause is null or has no message, so the cause key is then absent from
        // the body.
        if (cause != null && cause.getMessage() != null) {
            error.put("cause", cause.getMessage());
        }
        return error;
    }
}
