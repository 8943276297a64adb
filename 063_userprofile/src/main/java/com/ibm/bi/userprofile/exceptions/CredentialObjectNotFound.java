/*
 * Reports a missing credential object as HTTP 404, with the cm_credential_not_found message and a
 * parameterless description from its matching description key.
 */
package com.ibm.bi.userprofile.exceptions;

import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class CredentialObjectNotFound extends UserProfileException {

    private static final long serialVersionUID = 1L;

    public CredentialObjectNotFound() {
        super(UserProfileMessageKeys.cm_credential_not_found);
        setDescription(UserProfileMessageKeys.cm_credential_not_found_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.NOT_FOUND;
    }
}
