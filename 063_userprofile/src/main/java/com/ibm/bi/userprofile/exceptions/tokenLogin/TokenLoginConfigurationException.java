/*
 * Signals that reading a token login configuration property failed, reported as an unexpected
 * error with HTTP 500.
 */
package com.ibm.bi.userprofile.exceptions.tokenLogin;

import com.ibm.bi.userprofile.exceptions.UserProfileException;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class TokenLoginConfigurationException extends UserProfileException {
    private static final long serialVersionUID = 1L;

    public TokenLoginConfigurationException(String configProperty) {
        // The property name is kept only in the internal cause message; the public key and
        // description stay generic.
        super(UserProfileMessageKeys.unexpected_error, new TokenLoginInternalException(String.format("The token login configuration for the property %s returned error.", configProperty)));
        this.setDescription(UserProfileMessageKeys.unexpected_error_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

}
