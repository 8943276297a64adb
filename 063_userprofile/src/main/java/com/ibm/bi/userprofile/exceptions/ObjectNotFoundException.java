/*
 * Reports HTTP 404 for an object that could not be found, placing the requested id in the
 * description so the client can see which one was missing.
 */
package com.ibm.bi.userprofile.exceptions;

import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class ObjectNotFoundException extends UserProfileException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String id) {

        super(UserProfileMessageKeys.object_not_found);
        setDescription(UserProfileMessageKeys.object_not_found_description.buildMessage(id));
    }

    public Response.Status getResponseCode() {
        return Response.Status.NOT_FOUND;
    }
}
