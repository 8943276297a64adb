/*
 * Raised when the supplied login token second factor is invalid, answered with HTTP 400.
 */
package com.ibm.bi.userprofile.exceptions.tokenLogin;

import com.ibm.bi.userprofile.exceptions.UserProfileException;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class TokenLoginSecondFactorInvalidException extends UserProfileException {
    private static final long serialVersionUID = 1L;

    public TokenLoginSecondFactorInvalidException() {
        // It takes no arguments, so the internal cause carries a fixed message; the public key and
        // description are the generic invalid-parameters pair.
        super(UserProfileMessageKeys.token_login_parameters_invalid, new TokenLoginInternalException("The provided login token second factor is invalid."));
        this.setDescription(UserProfileMessageKeys.token_login_parameters_invalid_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.BAD_REQUEST;
    }

}
