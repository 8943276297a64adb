/*
 * Raised when the second factor of a login token has expired, answered with HTTP 400.
 */
package com.ibm.bi.userprofile.exceptions.tokenLogin;

import com.ibm.bi.userprofile.exceptions.UserProfileException;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class TokenLoginSecondFactorExpiredException extends UserProfileException {
    private static final long serialVersionUID = 1L;

    public TokenLoginSecondFactorExpiredException() {
        // Unlike the invalid-input exceptions, this one uses the token login failure key and its
        // description; the internal cause holds the expiry detail.
        super(UserProfileMessageKeys.token_login_failure, new TokenLoginInternalException("The login token second factor has expired."));
        this.setDescription(UserProfileMessageKeys.token_login_failure_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.BAD_REQUEST;
    }

}
