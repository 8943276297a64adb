/*
 * Wraps a JWT verification failure from the auth0 library as an invalid login token, answered with
 * HTTP 400.
 */
package com.ibm.bi.userprofile.exceptions.tokenLogin;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.ibm.bi.userprofile.exceptions.UserProfileException;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class TokenLoginTokenVerificationException extends UserProfileException {
    private static final long serialVersionUID = 1L;

    public TokenLoginTokenVerificationException(JWTVerificationException cause) {
        // The library exception is chained as the cause of the internal exception, keeping its
        // detail while the public key stays the generic invalid-parameters one.
        super(UserProfileMessageKeys.token_login_parameters_invalid, new TokenLoginInternalException("The provided login token is invalid.", cause));
        this.setDescription(UserProfileMessageKeys.token_login_parameters_invalid_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.BAD_REQUEST;
    }


}
