/*
 * Maps JSON failures to HTTP 400 with the json_error message and a fixed description. The
 * IOException is kept as the cause, but rendering only logs its type.
 */
package com.ibm.bi.userprofile.exceptions;

import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import java.io.IOException;

import javax.ws.rs.core.Response;

/**
 * Wraps an IOException as HTTP 400. The cause must be non-null.
 */
public class JsonException extends UserProfileException {

    private static final long serialVersionUID = 1L;

    public JsonException(IOException cause) {
        super(UserProfileMessageKeys.json_error, cause);
        setDescription(UserProfileMessageKeys.json_error_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.BAD_REQUEST;
    }

}
