/*
 * Signals a failed query as HTTP 500, carrying the cm_query_failed message and the fixed
 * description from its matching description key.
 */
package com.ibm.bi.userprofile.exceptions;

import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class ContentManagerError extends UserProfileException {
    private static final long serialVersionUID = 1L;

    public ContentManagerError() {
        super(UserProfileMessageKeys.cm_query_failed);
        setDescription(UserProfileMessageKeys.cm_query_failed_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.INTERNAL_SERVER_ERROR;

    }

}
