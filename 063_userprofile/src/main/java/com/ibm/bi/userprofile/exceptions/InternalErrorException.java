package com.ibm.bi.userprofile.exceptions;

import com.ibm.bi.platform.commons.messages.IMessageKey;

import javax.ws.rs.core.Response;

/**
 * Generic HTTP 500 whose message and description keys come from the caller. A cause, when given,
 * must be non-null.
 */
public class InternalErrorException extends UserProfileException {

    private static final long serialVersionUID = 1L;

    public InternalErrorException(IMessageKey.Param0 code, IMessageKey.Param0 desc, Exception cause) {
        super(code, cause);
        setDescription(desc.buildMessage());
    }

    public InternalErrorException(IMessageKey.Param0 messageId, IMessageKey.Param0 descriptionId) {
        super(messageId);
        setDescription(descriptionId.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

}
